package com.quavoto.ghongcarpente0308.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.helpers.PushButton;
import com.quavoto.ghongcarpente0308.services.RecordMovementService;
import com.quavoto.ghongcarpente0308.services.RecordVoiceService;
import com.quavoto.ghongcarpente0308.views.GraphView;

/**
 * Shown while tracking: the live movement graph of RecordMovementService and a button that only
 * punches out.
 */
public class SensorsActivity extends BaseSimpleActivity {
	public interface OnValueUpdateListener {
		void onValueUpdated(int value);
	}

	private RecordMovementService movementService;
	private GraphView graph;
	private ImageView buttonView;
	private PushButton pushButton;

	private final ServiceConnection movementConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			movementService = ((RecordMovementService.RecordMovementBinder) binder).getService();
			movementService.setListener(valueListener);
			refreshGraph.run();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			movementService = null;
		}
	};

	private final ServiceConnection voiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			((RecordVoiceService.RecordVoiceServiceBinder) binder).getService().setListener(valueListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	private final OnValueUpdateListener valueListener = new OnValueUpdateListener() {
		@Override
		public void onValueUpdated(int value)
		{
			// The voice service calls from its recording thread.
			runOnUiThread(refreshGraph);
		}
	};

	private final Runnable refreshGraph = new Runnable() {
		@Override
		public void run()
		{
			RecordMovementService s = movementService;
			if (s == null)
				return;
			// graph_y and graph_x are a ring whose newest point is at graph_i.
			int count = s.hasOverFlow ? RecordMovementService.GRAPH_SIZE : s.graph_i + 1;
			int first = s.hasOverFlow ? s.graph_i + 1 : 0;
			if (count == 0)
				return;
			float[] values = new float[count];
			String[] labels = new String[count];
			for (int i = 0; i < count; i++)
			{
				int j = (first + i) % RecordMovementService.GRAPH_SIZE;
				values[i] = s.graph_y[j];
				labels[i] = s.graph_x[j];
			}
			graph.set(values, getString(R.string.accel_graph_title), labels,
					getResources().getStringArray(R.array.accel_graph_verticle_labels), 6, RecordMovementService.GRAPH_SIZE, 100, 100, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors);
		graph = new GraphView(this);
		graph.setTitleAlign(Paint.Align.CENTER);
		graph.setTitleSize(18);
		((ViewGroup) findViewById(R.id.sensors_graph)).addView(graph,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pushButton = new PushButton(this);
		pushButton.setRestrictedMode(PushButton.RestrictedMode.AWAKE);
		pushButton.setOnAwakeFinishRunnable(new Runnable() {
			@Override
			public void run()
			{
				finish();
			}
		});
		buttonView = (ImageView) findViewById(R.id.sensors_push_button);
		buttonView.setOnClickListener(pushButton);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		bindService(new Intent(this, RecordMovementService.class), movementConnection, 0);
		bindService(new Intent(this, RecordVoiceService.class), voiceConnection, 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		pushButton.initialize(buttonView);
	}

	@Override
	protected void onStop()
	{
		unbindService(movementConnection);
		unbindService(voiceConnection);
		movementService = null;
		super.onStop();
	}
}
