package com.quavoto.ghongcarpente0308.db;

public class Synchronizer {

	
	
	
	public Synchronizer() {
		
	}
	
	
	public void synchronize(){
	}
	
	
	public void export_to_file(){
		
	}
	
	public void restore_from_file(){
		
	}
	
	
	
	public static class Entry implements Comparable<Entry> {
		
		public String user;
		public long sleep;
		public long awake;
		public long modified_date;
		public long created_date;
		
		
		@Override
		public int compareTo(Entry another) {
			if(!user.equals(another.user)) return 0; // 0 - No conflict
			
			if((created_date - another.created_date) != 0)
				return 0; // 0 - No conflict: not the same entry

			return Long.compare(another.modified_date, modified_date);	//1 - Remove this, because the other one is latest. 0 - Same modification date.
						
		}
	}

}
