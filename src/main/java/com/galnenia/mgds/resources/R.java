package com.galnenia.mgds.resources;

public final class R {
	private R() {}
	
	public static final class xml {
		private xml() {}
		
		public static final int fileprovider = 2131558400;
	}
	
	public static final class drawable {
		private drawable() {}
		
		public static final int icon_small = 2130968598;
	}
	
	public static final class color {
		private color() {}
		
		public static final int colorAccent = 2130837508;
	}
}
