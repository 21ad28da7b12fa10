/*
 * Draws a background bitmap resized by a percentage and, on top, freehand strokes stored as line
 * segments in lines. The host feeds touches to onTouchEventManual with a scroll offset; while
 * isWrite is set, segments are recorded and drawn in red through drawIFLock. When isWrite is off,
 * onDraw draws only the segments whose matching linesProperties entry has writing status 1, in
 * that entry's colour, tracks their bounding box in minX..maxY, and draws a pointer circle. Stroke
 * and pointer coordinates are enlarged by adjustPc percent when resolution is 2 and shrunk
 * otherwise.
 */
package com.ib.Player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.Vector;

public class iClsCanvasView extends View { 
    Bitmap bm;
    int width;
    int height;
    float x=100, y=100;
    float lastTouchX;
    float lastTouchY;
    String msg = "0";
    int pointerX= 0;
    int pointerY= 0 ;
    /**
     * 0 draws the pointer in whatever colour the paint last had; any other value draws it yellow.
     */
    int defaultColor= 1;
    int defaultSize= 8;
    public float minX, maxX=0, minY, maxY=0;
    Context context;
    boolean isDraw = false;
    boolean isWrite = false;
    Paint  paint;
    /**
     * Each entry is a segment from (left, top) to (right, bottom). An entry with left -100
     * separates strokes, and an entry with right -1 is drawn as a single point.
     */
    Vector<RectF> lines = new Vector<RectF>();
    int clientHeight = 0;
    int canvasHeight = 0;
    
    int clientWidth = 0;
    int canvasWidth = 0;
    Button playbtn;
    /**
     * Paired by index with lines in the non-writing draw path, so it needs at least as many
     * entries; otherwise elementAt throws and the catch ends that frame's drawing early.
     */
    Vector<solndrawingCoordinate> linesProperties = new Vector<solndrawingCoordinate>();
    int selectedIndex = 1;
    /**
     * getPixelColor values index this array, so they must lie in 0..4.
     */
    int[] colors = {Color.WHITE, Color.YELLOW, Color.RED, Color.BLUE, Color.GREEN};
    int canvasWt =800;
    int canvasHt =600;
    /**
     * For the bitmap, 1 shrinks and 2 enlarges by adjustPc percent, and any other value keeps the
     * size; stroke coordinates are enlarged for 2 and shrunk for everything else.
     */
    int resolution = 0;
    int adjustPc = 0;
    
	public iClsCanvasView( Context context,boolean isBig ) {
	    super( context );
	    	this.context = context;
	    	x=100;y=100;
	    	 
			paint = new Paint();		
	}
	
	/**
	 * Only the bitmap is stored, and it appears at the next redraw.
	 */
	public void setImage( Bitmap bm,int scrWidth,int scrHeight ){
		this.bm = bm;	 
	   }
	   
	   public void setScrResolution( int resolution,int adjustPc ){
		   System.out.println(resolution+","+adjustPc);
		   this.adjustPc = adjustPc;
		   this.resolution = resolution;
	   }
	  
	   /**
	    * Values of zero or below are ignored, so the earlier size stays. A positive size makes
	    * onDraw use percentage sizing instead of clamping to the canvas.
	    */
	   public void setScreenResolustion( int clientWidth, int clientHeight ){

		   if( clientWidth>0 )
		       this.clientWidth = clientWidth;
		   
		   if( clientHeight>0 )
		       this.clientHeight = clientHeight;
	   }
	   
	   public void setMsg( String message ){
		    msg = message;
	   }
	   
	   public void setPointer( int xValue, int YValue, int pointerColor, int pointerSize){
		   pointerX= xValue;
		   pointerY= YValue;
		   defaultColor= pointerColor;
		   defaultSize= pointerSize;
	   }
	   
   @Override
   public void onDraw( Canvas canvas ){
    canvasWidth = canvas.getWidth();
    canvasHeight = canvas.getHeight();
       
    int drawWidth =0;
    int drawHeight =0; 
    if( bm!=null ){
		       int WIDTH = bm.getWidth();
		       int HEIGHT = bm.getHeight();		    
		       
		       // With a known client width the bitmap width is adjusted by adjustPc percent: for
		       // 800 px at 10, resolution 1 gives 720, 2 gives 880 and any other value gives 800.
		       // Without it, the width is only clamped to the canvas.
		       if( clientWidth>0 && canvasWidth>0 ){
		           int widthPcVal = 0;
		           if( adjustPc>0 )
		              widthPcVal = (adjustPc*WIDTH)/100;
		    	   if(resolution==1)
		    	      drawWidth=(WIDTH-widthPcVal);
		           else if(resolution==2)
		              drawWidth=(WIDTH+widthPcVal);
		           else
		              drawWidth=WIDTH;
		       }
			   else{
		          if(WIDTH>canvas.getWidth()){
		        	  drawWidth=canvas.getWidth();
		          }
		          else
		              drawWidth=WIDTH;
			    }

		       if( clientHeight>0 && canvasHeight>0 ){
			           int heightPcVal = 0;
			           if( adjustPc>0 )
			               heightPcVal = (adjustPc*HEIGHT)/100;
			           if(resolution==1)
			        	   drawHeight=(HEIGHT-heightPcVal);
			           else if(resolution==2)
			               drawHeight=(HEIGHT+heightPcVal);
			           else
			               drawHeight=HEIGHT;
		       }
			   else{
		    	      if(HEIGHT>canvas.getHeight()){
		                 drawHeight=canvas.getHeight();
		              }
		              else
		                  drawHeight=HEIGHT;
			   } 
			     
		    	  // With a percentage set, the bitmap is rescaled to the computed size first and
		    	  // then drawn into the same rectangle; otherwise drawBitmap stretches bm into dst
		    	  // directly.
		    	  if(adjustPc>0){
                        Matrix matrix = new Matrix();
                        matrix.postScale((float)drawWidth / WIDTH, (float)drawHeight / HEIGHT);
                        Bitmap resizedBitmap1 = Bitmap.createBitmap(bm, 0, 0, WIDTH, HEIGHT, matrix, false);
                        canvas.drawBitmap( resizedBitmap1, null, new Rect( 0, 0, drawWidth,drawHeight), paint );       			        
		    	  }
		    	  else{
			          Rect dst = new Rect(0,0,drawWidth,drawHeight);
			          canvas.drawBitmap( bm, null, dst, paint ); 			        
		    	  }
		   }
		
		if( isWrite ){
			drawIFLock(canvas,drawWidth,drawHeight);
		}else{
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(18);
				paint.setStrokeWidth(2);
				paint.setFakeBoldText(true);
				paint.setAntiAlias(true);
				width = canvas.getWidth();
				height = canvas.getHeight();
				// The box starts empty (minimums at the canvas size, maximums at 0), so it covers
				// only the segments drawn in this frame.
				minX = width;
			    minY = height;
			    maxX = 0;
			    maxY = 0;
			    try{
				   RectF rectanglePts;
				   solndrawingCoordinate linePtsProperties;
				   for(int i= 0;i < lines.size();i++) {
					   rectanglePts =  lines.elementAt(i);
					   linePtsProperties = linesProperties.elementAt(i);
					   if(linePtsProperties.getWritingStatus()==1 && rectanglePts.left!=-100){ //if writing frame flag is on only then draw; separators are skipped
						   this.paint.setColor( colors[linePtsProperties.getPixelColor()] );
							      
						   if(rectanglePts.right!=-1){					   
							      paint.setColor( colors[linePtsProperties.getPixelColor()] );
							      Drawpt( rectanglePts.left, rectanglePts.top, rectanglePts.right, rectanglePts.bottom, canvas, drawWidth,drawHeight  );
							      if(rectanglePts.left < minX)
							         minX =  rectanglePts.left;
							      if(rectanglePts.right > maxX)
							         maxX = rectanglePts.right;
							      if(rectanglePts.top < minY)
							         minY =  rectanglePts.top;
							      if(rectanglePts.bottom > maxY)
							         maxY = rectanglePts.bottom;
						   }
						   else{					    	 
							   Drawpt( rectanglePts.left, rectanglePts.top, rectanglePts.left, rectanglePts.top, canvas, drawWidth,drawHeight  );
							   if(rectanglePts.left < minX)
							      minX =  rectanglePts.left;
							   if(rectanglePts.left > maxX)
							      maxX = rectanglePts.left;
							   if(rectanglePts.top < minY)
							      minY =  rectanglePts.top;
							   if(rectanglePts.top > maxY)
							      maxY = rectanglePts.top;
						   }
					   }
					}
				    // A pointerX of 0 means no pointer is drawn.
				    if(pointerX!= 0){
					   if(defaultColor==0 ){
					       canvas.drawCircle(updateX(pointerX), updateY(pointerY), defaultSize, paint);
					       
					   }
					   else{
				          paint.setColor( Color.YELLOW );
			              canvas.drawCircle(updateX(pointerX), updateY(pointerY), defaultSize, paint);				       
					   }
				   }
			    }
			    catch(Exception e){
				 	e.printStackTrace();
				 }
	    }
   }
   
   /**
    * Uses integer division before converting to float: for x 205 and adjustPc 10, the offset is
    * 20, giving 225 when resolution is 2 and 185 otherwise.
    */
   public float updateX( int x ){
	   float updaterWidth = x;
	   if( resolution==2 ){
	       float widthPcVal = (adjustPc*x)/100;
	       updaterWidth = x+widthPcVal;
	   }
	   else{
		   float widthPcVal = (adjustPc*x)/100;
		   updaterWidth = x-widthPcVal; 
	   }
	   return updaterWidth;
   }
   
   /**
    * Same integer-division scaling as updateX, applied to y.
    */
   public float updateY( int y ){
	   float updaterHeight = y;
	   if( resolution==2 ){
	       float heightPcVal = (adjustPc*y)/100;
		   updaterHeight = y+heightPcVal;
	   }
	   else{
	       float heightPcVal = (adjustPc*y)/100;
		   updaterHeight = y-heightPcVal;		   
	   }
	   return updaterHeight;
   }
   
   /**
    * Draws every segment in red whatever its linesProperties entry says, skipping separators.
    */
   public void drawIFLock( Canvas canvas, int drawWidth, int drawHeight ){
	   this.paint.setColor( Color.RED );
	   this.paint.setStrokeWidth(2);
	   this.paint.setFakeBoldText(true);
	   this.paint.setAntiAlias(true);
		
	   try{
		   RectF rectanglePts;
		   for(int i= 0;i < lines.size();i++) {
			   rectanglePts =  lines.elementAt(i);
			   if(rectanglePts.left!=-100){ //if not reset flag
				   if( rectanglePts.right!= -1 ){
					   Drawpt( rectanglePts.left, rectanglePts.top, rectanglePts.right, rectanglePts.bottom, canvas, drawWidth,drawHeight );
				   }
				   else{
					   Drawpt( rectanglePts.left, rectanglePts.top, rectanglePts.left, rectanglePts.top, canvas, drawWidth,drawHeight );
					}
				}
			} 
		    		    
	   }catch( Exception e ){
		   e.printStackTrace();
	   }
   }
   
   /**
    * scrollView is added to y so that points are in the coordinates of the scrolled content. DOWN
    * only remembers the start point, MOVE adds a segment from the last point to the new one, and
    * UP appends a separator. Other actions, and every touch when isWrite is off, return false so
    * the host can handle them.
    */
   public boolean onTouchEventManual(MotionEvent me,int scrollView){
      if( isWrite){
	      float newX = me.getX();
	      float newY = me.getY()+scrollView;
	      switch(me.getAction())
	      {
		    case MotionEvent.ACTION_DOWN:{
			    lastTouchX = newX;
			    lastTouchY = newY;
			    return true;
	            }
		    case MotionEvent.ACTION_UP:{
			    lines.addElement( new RectF(-100,-100, -100, -100) );
			    this.resetDirtyRect( newX, newY );
	            break;
	            }
		    case MotionEvent.ACTION_MOVE:{
			    lines.addElement( new RectF( lastTouchX, lastTouchY, newX, newY ) );	    					        
		    	this.resetDirtyRect( newX, newY );
	            	break;
	            }
		    default:
		    	return false;
	       }
	      this.invalidate();
	      lastTouchX = newX;
	      lastTouchY = newY;
	      return true;
       }else{
    	   return false;
       }
   }
   
   /**
    * Box spanned by the previous and newest touch point, recomputed before lastTouch is moved on.
    */
   private final RectF dirtyRect = new RectF();
   private void resetDirtyRect(float newX, float newY) { 
	    dirtyRect.left = Math.min(lastTouchX, newX);
	    dirtyRect.right = Math.max(lastTouchX, newX);
	    dirtyRect.top = Math.min(lastTouchY, newY);
	    dirtyRect.bottom = Math.max(lastTouchY, newY);
	}
   
   /**
    * Scales in floating point, unlike updateX: left 205 with adjustPc 10 becomes 225.5 when
    * resolution is 2 and 184.5 otherwise. Drawing errors are swallowed.
    */
   public void Drawpt( float left, float top,float right, float bottom, Canvas canvas, int drawWidth, int drawHeight  )
    {
		
		try{
			 if( resolution==2 ){ 
				  left = left+(left*adjustPc/100);
				  top = top+(top*adjustPc/100);
				  right = right+(right*adjustPc/100);
				  bottom = bottom+(bottom*adjustPc/100);
			 }
			 else{
					left = left-(left*adjustPc/100);
					top = top-(top*adjustPc/100);
					right = right-(right*adjustPc/100);
					bottom = bottom-(bottom*adjustPc/100);
			 }
		}catch( Exception e){}
			
	        try{
	         canvas.drawLine(left, top, right, bottom, paint);
	        }
	        catch(Exception e)
	        {
	        	
	        	
	        }
    }
}
