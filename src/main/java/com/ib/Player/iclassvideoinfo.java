/*
 * Plain data holder for one video slide: names, canvas number, lengths and seek position, image,
 * audio list, and flags and answer for DST question and solution slides; public fields with
 * defaults and no behaviour.
 */
package com.ib.Player;

import android.graphics.Bitmap;

public class iclassvideoinfo {
	
	public String version = "1";
	public String iClassVdoName = "";
	public String CanvasNumber = "";
	public int VdoLength = 0;
	public int VdoPlayDur = 0;
	public int seekDuration = 0;
	public String imageName = "";
	public Bitmap imageBitmap = null;
	public String[] audioList;
    public boolean isDSTQnSlide = false;
    public String dstAnswer = "";
    
    public String  SolnVdo = "";
    public boolean DSTWarningSlideShown = false; 
    public boolean isDSTSolnSlide = false;
    public boolean canPlaySolnSlide = false;
    public String QnCode = "";
}
