/*
 * One recorded drawing sample, holding a time counter, pixel color, stroke width and writing
 * status that the constructor sets and the getters read back.
 */
package com.ib.Player;

public class solndrawingCoordinate {
	
	int timeCounter=0;
	int pixelcolor=0;
	int strokeWidth=0;
	int writingStatus=0;
	
	
	public solndrawingCoordinate(int tcounter,int color,int stroke,int wstate){
		
		this.timeCounter=tcounter;
		this.pixelcolor=color;
		this.strokeWidth=stroke;
		this.writingStatus=wstate;
	}
	
	public int getTimeCounter(){
		return this.timeCounter;
		
	}
	public int getPixelColor(){
		return this.pixelcolor;
	}
	public int getStrokeWidth(){
		return this.strokeWidth;
	}
	public int getWritingStatus(){
		return this.writingStatus;
	}

}
