/*
 * Public playback flags and canvas indexes, read and written directly as fields.
 */
package com.ib.Player;

public class iclassviewerinfo {
	
	 public boolean isStart=false;
	 public boolean isPlay=false;
	 public boolean ispause=false;
	 public boolean autoplay=false;
	 public int selectedCanvas=0;
	 public int playSelectedCanvas=0;
}
