/*
 * Holds one stretch of microphone levels for a session as an AccelRecord, plus optional local and
 * remote audio file locations stored through ORMLite fields. Both ListToJSON forms calculate the
 * session's start and end first, then write one evenly spaced array of normalized values along
 * with a start and an interval in seconds. Files are listed per record, and local files without a
 * remote path are uploaded and re-saved first unless the export is for the calendar. JSONToList
 * splits such an object back into records, one per listed file, with any trailing slots in a
 * fileless record. The graph bounds and the downloading flag are not database fields.
 */
package com.quavoto.ghongcarpente0308.db;

import android.util.SparseArray;

import com.jalnotra.android.utils.CrashUtils;
import com.fasterxml.jackson.core.JsonGenerator;
import com.j256.ormlite.field.DatabaseField;
import com.quavoto.ghongcarpente0308.cloud.Uploader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of the microphone amplitude/decibel value.
 * It represents the changes of sound levels during a sleep session.
 * 
 * So essentially it is a (time, volume) combo values
 * 
 *
 */
@SuppressWarnings("serial")
public class SoundRecord extends AccelRecord{
    
    @DatabaseField
    private String filePath;
    @DatabaseField
    private Long fileEnd;
    /**
     * Expected to hold two parts separated by the first ':' (see getConvertedRemotePath).
     */
    @DatabaseField
    private String remotePath;
    
    
    // these fields are used by the bar view, in visualizing the plot.
    // They are never be sync over cloud.
    private int graphStart = -1;
    private int graphEnd = -1;  
    
    private boolean downloading = false;
    
    public SoundRecord(){
    	super();
    	setInterval(AccelRecord.DefaultInterval);
    }
    
	/**
	 * Sets the same default interval as the no-argument constructor.
	 */
	public SoundRecord(long token) {
		super(token);
		setInterval(AccelRecord.DefaultInterval);
	}

    
	/**
	 * A missing or zero file end falls back to the record's end time.
	 */
	public long getFileEnd() {
		return (fileEnd != null && fileEnd != 0) ? fileEnd : getEndTime();
	}
    
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFilePath() {
		return filePath;
	}
    
	public void setRemotePath(String remotePath) { 
		this.remotePath = remotePath;
	}	
	public String getRemotePath() {
		return remotePath;
	}
	/**
	 * Returns null when there is no remote path or it has no ':'. For example, "a:b/c.3gp" becomes
	 * the fixed host followed by "a/b/c.3gp".
	 */
	public String getConvertedRemotePath() {
		String path = null;
		if (remotePath != null) {
			int mid = remotePath.indexOf(':');
			if (mid != -1) {
				path = "https://s3.amazonaws.com/"
						+ remotePath.substring(0, mid) + "/"
						+ remotePath.substring(mid + 1);
			}
		}
		return path;

	}
	@Override
	public String toString() {
		return super.toString() + " path: " + filePath + "remote path: "
				+ remotePath;
	}
	@Override
	public JSONObject toJSONObject() throws UnsupportedOperationException {
			// A single sound record cannot be exported alone; the ListToJSON methods export whole
			// lists.
			throw new UnsupportedOperationException();
		}
	@Override
	public int getMax() {
		return Short.MAX_VALUE;
	}
    	
	/**
	 * Writes a "value" field, so the generator must be inside an open object. bindValuesFromData
	 * is called on each record before its times are read.
	 */
	public static void ListToJSON(List<SoundRecord> list,Uploader upload, DatabaseHelper dbHelper, boolean is_calendar, JsonGenerator jgen) throws IOException, JSONException{
	long startTime = Long.MAX_VALUE;
	long endTime = Long.MIN_VALUE;		
		
	for(SoundRecord r : list){
		r.bindValuesFromData();
		if(r.getStartTime() < startTime){
			startTime = r.getStartTime();
		}
			
		if(endTime < r.getEndTime())
			endTime = r.getEndTime();
		}
	// A start larger than twice the current millisecond clock is divided by 1000; for example,
	// 3.4e15 becomes 3.4e12.
	if(startTime > System.currentTimeMillis() * 2)
		startTime /= 1000;
	final long start = startTime;
	
	if (endTime > System.currentTimeMillis() * 2)
			endTime /= 1000;
	
	long duration = endTime - start;
	int interval =	AccelRecord.getInterval(duration);
	
	jgen.writeObjectFieldStart("value");
	
	// Start and interval are written in seconds, while indexing below stays in milliseconds.
	jgen.writeNumberField("start", start/1000);
	jgen.writeNumberField("interval", interval/1000);
	
	jgen.writeArrayFieldStart("files");
	for(SoundRecord r : list){	
	// Upload to S3 if file exists. Cloud only.
		if(r.filePath != null){
			// Uploads only when a local file exists, no remote path is stored and the export is
			// not for the calendar. The record is then saved so the new remote path persists.
			if(upload != null && (r.remotePath == null || r.remotePath.length() == 0)
					&& !is_calendar){
				r.remotePath = Uploader.upload(upload, new File(r.filePath));
				dbHelper.saveSoundRecord(r, true);
			}
			
			jgen.writeStartObject();
			jgen.writeNumberField("start", r.getStartTime()/1000);
			jgen.writeNumberField("end", r.getFileEnd()/1000);
			jgen.writeStringField("path", r.remotePath);
			if(is_calendar)
				jgen.writeStringField("localPath", r.filePath);
			jgen.writeEndObject();
				}
		}
	jgen.writeEndArray();
	
	//write out values.
	final int max_count = Math.round((endTime - start)/interval) + 1;	
		
	//Final,  write to JSON
	//write data array
	
	SparseArray<Double> sortedResult = new SparseArray<Double>();
	try{
		for(SoundRecord r : list){
			ArrayList<Long> times = r.getTimes();
			ArrayList<Integer> values = r.getValues();
			int count = times.size();	
			for(int j =0; j< count; j++){
				try{
					// Samples in the same slot overwrite one another, so the last one read wins,
					// and slots at or past max_count are dropped.
					int index = (int)(( times.get(j) - start)/interval);
					double nv = r.normalize(values.get(j));
					if(index < max_count)
						sortedResult.put(index, nv);
				}catch (Exception ex){
					CrashUtils.logException("Failed to get generate data list.",ex);
				}
			   }
			}
	}catch(OutOfMemoryError e){
		sortedResult.clear();
		CrashUtils.logException("Ignored OOM.", e);
	}	
	
	jgen.writeArrayFieldStart("data");
	
	for(int i =0 ; i< max_count ; i++){
		Double value = sortedResult.get(i);
		jgen.writeNumber(value == null ? 0 : value);
	}
	
	jgen.writeEndArray();
	
	jgen.writeEndObject();
	}
		
		
	/**
	 * Builds the same layout in memory, without the clock correction or the slot cap used by the
	 * streaming form.
	 */
	public static JSONObject ListToJSON(List<SoundRecord> list, Uploader upload, DatabaseHelper dbHelper, boolean is_calendar) throws JSONException{		
		JSONObject object  = new JSONObject();
		JSONArray ary = new JSONArray();
		JSONArray files = new JSONArray();
		
		long startTime = Long.MAX_VALUE;
		long endTime = Long.MIN_VALUE;
		
		//first get the interval info. Then write out values.
		for(SoundRecord r : list){
			r.bindValuesFromData();
			if(r.getStartTime() < startTime){
				startTime = r.getStartTime();
			}
				
			if(endTime < r.getEndTime())
				endTime = r.getEndTime();
			}
		
		int interval = AccelRecord.getInterval((endTime - startTime));
		
		//set default values of 0.
		int i =0;
		// Pre-fills one zero per interval step; for example, start 0, end 180,000 and interval
		// 60,000 fill indexes 0 to 3.
		for(long l = startTime; l<=endTime; l+=interval, i++)
			ary.put(i, 0);
		
		for(SoundRecord r : list){
			ArrayList<Long> times = r.getTimes();
			ArrayList<Integer> values = r.getValues();
			int count = times.size();	
			for(int j =0; j< count; j++){
				int index = (int)(( times.get(j) - startTime)/interval);
				double nv = r.normalize(values.get(j));
				ary.put(index, nv);
			}
			
			if(r.filePath != null){
				// Upload to S3 if file exists. Cloud only.
				if(upload != null && (r.remotePath == null || r.remotePath.length() == 0) && !is_calendar){
					r.remotePath = Uploader.upload(upload, new File(r.filePath));
					dbHelper.saveSoundRecord(r, true);
				}
			    //set up the file.
				JSONObject o = new JSONObject();
				o.put("start", r.getStartTime()/1000);
				o.put("end", r.getFileEnd()/1000);
				o.put("path", r.remotePath);
				if(is_calendar) o.put("localPath", r.filePath);
					files.put(o);
			}

		}
		object.put("data", ary);
		object.put("files", files);
		object.put("start", startTime/1000);
		object.put("interval", interval/1000);
		return object;
	}

	/**
	 * Each file claims the data slots from the current index through ceil((file end - start) /
	 * interval), clamped to the array. For example, start 1000, interval 60 and file end 1600 give
	 * slots 0 to 10, and the next file starts at 11.
	 */
	public static void JSONToList(JSONObject object, DatabaseHelper databaseHelper, long token) throws JSONException{
		JSONArray files = object.getJSONArray("files");
		JSONArray ary = object.getJSONArray("data");
		long start = object.getLong("start");
		int interval = object.getInt("interval");
		int num_file = files.length();
		int length = ary.length();
		if(num_file == 0){
			//no records found. Just output one.
			SoundRecord r=new SoundRecord();
			// Without files, a single record covers the whole data array.
			r.setDataFromJson(ary, token, start, interval, 0, length - 1);
			databaseHelper.saveSoundRecord(r);
		}else{
			// For each file, separate it by files.
			int file_index = 0;
			for(int i=0; i< length;){
				if(file_index < num_file){
					JSONObject file = files.getJSONObject(file_index);
					long file_start = file.getLong("start");
					long file_end = file.getLong("end");
					
					int index_end = (int)Math.min(length - 1, Math.max(Math.ceil((double)(file_end - start)/ (double)interval), 0));
					
					SoundRecord r=new SoundRecord();
					r.setDataFromJson(ary, token, start, interval, i, index_end);
					r.remotePath = file.optString("path");
					// optString yields "" when the key is absent.
					r.filePath = file.optString("localPath");
					// Converts the file end from seconds back to the milliseconds that getFileEnd
					// returns.
					r.fileEnd = file_end * 1000;
					databaseHelper.saveSoundRecord(r);
					
					//increment for next search.
					file_index ++;
					i = index_end + 1;
				}
				else{
					// Slots left after the last file go into one record with no file paths, and
					// setting i to length ends the loop.
					SoundRecord r=new SoundRecord();
					r.setDataFromJson(ary, token, start, interval, i, length - 1);
					databaseHelper.saveSoundRecord(r);
					i = length;
					}
				}
		}		
	}

	public int getGraphStart() {
		return graphStart;
	}
	
	public void setGraphStart(int graphStart) {
		this.graphStart = graphStart;
	}
	
	public int getGraphEnd() {
		return graphEnd;
	}
	
	public void setGraphEnd(int graphEnd) {
		this.graphEnd = graphEnd;
	}
	
	public boolean isDownloading() {
		return downloading;
	}
	
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
