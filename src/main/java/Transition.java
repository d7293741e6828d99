/*
 * Animates the switch from the picture on screen to the next numbered picture, drawing each frame
 * straight onto a caller-supplied Graphics and calling SlideShow.mainCanvas.refresh() between
 * frames. runTransition picks one of nine effects: instant, fade through black, whole-picture
 * slide, three-step squeezed slide, two staggered strip wipes and a spiral of grid cells. Seven of
 * them take their direction from SlideShowCanvas.lastDirection. Static state carries over between
 * calls: background and the origin hold the outgoing picture, and runTransition replaces them with
 * the incoming one when it finishes. Keys seen while frames run are gathered by propagateFlags
 * into the dirty flags and copied into KeyState at the end, and scaleImage supplies the squeezed
 * frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 Transition
 */
public final class Transition{

	/* ------------------------------------------
	 variables
	 ------------------------------------------ */
	/** デバッグモードなのかを制御する変数 */
	public static boolean debugMemory = false;

	/** 背景画像 */
	public static Image background;

	/** 原点座標 */
	public static int originX;
	/**
	 * Only the fade effect (mode 2) draws background at originX/originY, while the slides draw it
	 * at 0,0 plus their offset. Every transition that reaches the end of its switch sets both back
	 * to 0.
	 */
	public static int originY;

	/**
	 * Sticky per-key records for the transition in progress. runTransition clears all nine before
	 * loading, propagateFlags only ever sets them to true, and all except dirtyFlagFire are copied
	 * into KeyState once the effect ends.
	 */
	public static boolean dirtyFlagFire = false;
	public static boolean dirtyFlagUp = false;
	public static boolean dirtyFlagSoftLeft;
	public static boolean dirtyFlagSoftRight;
	public static boolean dirtyFlagKey0;
	public static boolean dirtyFlagHash;
	public static boolean dirtyFlagStar;
	public static boolean dirtyFlagLeft;
	public static boolean dirtyFlagRight;

	/* ------------------------------------------
	 methods
	 ------------------------------------------ */
	/** runTransition */
	public static void runTransition(Graphics g,int transitionMode,int nextPictureNumber){
		// taisu1 and taisu2 start at 5 because the grid effect (mode 9) cuts the screen into 5 by
		// 5 cells with them. The fade effect reuses taisu1 as its frame counter, which cannot
		// affect mode 9 since only one case runs per call.
		int t,d,i,j,taisu1,taisu2,width,height,halfWidth,halfHeight,m = 0;
		int duration,left;
		int[] rgbData;
		// These are screen sizes. The slides step by the picture's size but offset the incoming
		// picture by the screen size, so the two meet exactly only when the picture matches the
		// screen. Example: a 240-wide picture on a 240-wide screen moves 24 pixels per frame and
		// reaches x = 0 after 10 frames.
		width = SlideShowCanvas.screenWidth;
		height = SlideShowCanvas.screenHeight;
		taisu1 = 5;
		taisu2 = 5;
		halfWidth = 0;
		halfHeight = 0;
		Image imgForeground = null;

		/** 遷移中に押されたキーを記録するdirty flag */
		dirtyFlagFire = false;
		dirtyFlagUp = false;
		dirtyFlagSoftLeft = false;
		dirtyFlagSoftRight = false;
		dirtyFlagKey0 = false;
		dirtyFlagHash = false;
		dirtyFlagStar = false;
		dirtyFlagLeft = false;
		dirtyFlagRight = false;

		/* ----------------------------------------
		 画像のロード
		 ---------------------------------------- */
		try{
			// Example: picture 3 loads /data/pictures/3.png. If loading fails, the exception goes
			// straight to the outer catch, so background, origin and KeyState keep their old
			// values while the dirty flags are already cleared.
			imgForeground = Image.createImage("/data/pictures/" + nextPictureNumber + ".png");

			/* ----------------------------------------
			 レンダリング準備
			 ---------------------------------------- */
			switch(transitionMode){
			  // Instant switch: one draw with no pause and no refresh call here. No frame calls
			  // propagateFlags, so the eight keys copied into KeyState at the end all become
			  // false; the default case behaves the same way.
			  case 1:
				 g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
				 break;
			  case 2:/* bLine(碁盤目)*/
				 // The screen is tiled 2 columns by 4 rows from one shared overlay buffer, and the
				 // +1 makes tiles overlap instead of leaving a gap after truncation. Example: 176
				 // by 208 gives 89 by 53 tiles, covering 178 by 212.
				 halfWidth = (SlideShowCanvas.screenWidth >> 1) + 1;
				 halfHeight = (SlideShowCanvas.screenHeight >> 2) + 1;
				 // A new int array is all zeros, meaning alpha 0, so the first frame shows the old
				 // picture with no darkening.
				 rgbData = new int[halfWidth * halfHeight];
				 /*draw the mainImage*/
				 for (taisu1 = 0; taisu1 < 10; taisu1++){
					g.drawImage(background,  (originX),  (originY), Graphics.TOP | Graphics.LEFT);
					// With scanlength halfWidth and processAlpha true, each call blends the same
					// translucent black tile over one of the eight grid positions.
					g.drawRGB(rgbData,  (0),  (halfWidth),  (0),  (0),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (halfWidth),  (0),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (0),  (halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (halfWidth),  (halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (0),  (2 * halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (halfWidth),  (2 * halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (0),  (3 * halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (halfWidth),  (3 * halfHeight),  (halfWidth),  (halfHeight),  (true));
					// The picture is drawn over the menu bar, so the bar is redrawn on every frame
					// while the menu is open; the same step recurs in each effect below.
					if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
						SlideShowCanvas.drawMenuBar(g);
					}
					
					propagateFlags();
					
					Thread.sleep(10);
					SlideShow.mainCanvas.refresh();
					
					// Alpha for the next frame goes in the top byte with RGB left at zero (black):
					// 25, 50, and so on up to 250 after the tenth pass. Each frame shows the value
					// filled in on the previous pass, so the fade-out runs from 0 to 225 and
					// leaves the buffer at 250.
					m = (taisu1 + 1) * 25;
					m = m << 24;
					for (j = 0; j < halfHeight; j++){
					   for (i = 0; i < halfWidth; i++){
						  rgbData[(j * halfWidth) + i] = m;
					   }
					}/*end for j*/
				 }
				 // Fade-in over the new picture. It starts from the 250 left by the fade-out, then
				 // draws 250, 225 and so on down to 50, and the plain draw after the loop removes
				 // the last tint.
				 for (taisu1 = 0; taisu1 < 10; taisu1++){
					g.drawImage(imgForeground, 0,  0, Graphics.TOP | Graphics.LEFT);
					g.drawRGB(rgbData,  (0),  (halfWidth),  (0),  (0),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (halfWidth),  (0),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (0),  (halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (halfWidth),  (halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (0),  (2 * halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (halfWidth),  (2 * halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (0),  (3 * halfHeight),  (halfWidth),  (halfHeight),  (true));
					g.drawRGB(rgbData,  (0),  (halfWidth),  (halfWidth),  (3 * halfHeight),  (halfWidth),  (halfHeight),  (true));
					if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
						SlideShowCanvas.drawMenuBar(g);
					}
					propagateFlags();
					Thread.sleep(10);
					SlideShow.mainCanvas.refresh();
					m = (10 - taisu1) * 25;
					m = m << 24;
					for (j = 0; j < halfHeight; j++){
					   for (i = 0; i < halfWidth; i++){
						  rgbData[(j * halfWidth) + i] = m;
					   }
					}/*end for j*/
				 }
				 g.drawImage(imgForeground,  0,  0, Graphics.TOP | Graphics.LEFT);
				 break;
			  case 3:/* bSlideH */
		  		 d = 0;
				 // Direction 1 pushes the old picture off to the left while the new one follows in
				 // from the right edge; any other value mirrors this. There are 10 frames of 70 ms
				 // each.
				 if(SlideShowCanvas.lastDirection == 1){
					for(i= 0;i < 10;i++){
						// The step is the picture width divided by 10 and truncated, so d can stop
						// short. Example: width 176 gives 17 per frame and ends at d = -170, and
						// the full draw after the loop puts the picture at 0.
						d -= imgForeground.getWidth() / 10;
						
						g.drawImage(background, d, 0, Graphics.TOP | Graphics.LEFT);
						g.drawImage(imgForeground, width + d, 0, Graphics.TOP | Graphics.LEFT);
						
						if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
							SlideShowCanvas.drawMenuBar(g);
						}
						
						SlideShow.mainCanvas.refresh();
						propagateFlags();

						Thread.sleep(70);
					}
					// This draw at 0,0 removes any offset left by the truncated step.
					g.drawImage(imgForeground,  0, 0, Graphics.TOP | Graphics.LEFT);
					SlideShow.mainCanvas.refresh();
				 }else{
					for(i = 0;i < 10;i++){
						d += imgForeground.getWidth() / 10;
						
						g.drawImage(background, d, 0, Graphics.TOP | Graphics.LEFT);
						g.drawImage(imgForeground, -width + d, 0, Graphics.TOP | Graphics.LEFT);
						
						if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
							SlideShowCanvas.drawMenuBar(g);
						}
						
						SlideShow.mainCanvas.refresh();
						propagateFlags();
						Thread.sleep(70);
					}
					g.drawImage(imgForeground,  0, 0, Graphics.TOP | Graphics.LEFT);
					SlideShow.mainCanvas.refresh();
				}
				 break;
			  case 4:/* bSlideV */
		  			d = 0;
					// Vertical version of the slide. Direction 1 moves the old picture up with the
					// new one rising from the bottom edge; otherwise both move downward from the
					// top. The step is the picture height divided by 10.
					if(SlideShowCanvas.lastDirection == 1){
						for(i= 0;i < 10;i++){
							d -= imgForeground.getHeight() / 10;
							
							g.drawImage(background,  0, d, Graphics.TOP | Graphics.LEFT);
							g.drawImage(imgForeground,  0, height + d, Graphics.TOP | Graphics.LEFT);
							propagateFlags();

							if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
								SlideShowCanvas.drawMenuBar(g);
							}
							
							SlideShow.mainCanvas.refresh();
							Thread.sleep(70);
						}
						g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
						SlideShow.mainCanvas.refresh();
					 }else{
						for(i = 0;i < 10;i++){
							d += imgForeground.getHeight() / 10;
							
							g.drawImage(background, 0, d, Graphics.TOP | Graphics.LEFT);
							g.drawImage(imgForeground, 0, -height + d, Graphics.TOP | Graphics.LEFT);
							propagateFlags();

							if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
								SlideShowCanvas.drawMenuBar(g);
							}
							
							SlideShow.mainCanvas.refresh();
							Thread.sleep(70);
						}
						g.drawImage(imgForeground,  0, 0, Graphics.TOP | Graphics.LEFT);
						SlideShow.mainCanvas.refresh();
					}
				break;

			  case 5:/* bSlideV3 */
					if(SlideShowCanvas.lastDirection == 1){
						// Three frames of 330 ms each show the new picture squeezed to one third
						// of its height, then two thirds, then full size, using nearest-neighbour
						// scaling (mode 1).
						Image[] aimList = new Image[3];
						// An exception from scaling, drawing or the sleep abandons only the
						// remaining frames of this effect; runTransition still goes on to install
						// the new background and copy the keys.
						try{
				            // With debugMemory on and memory short, scaleImage returns the picture
				            // unscaled, so that frame shows it at full size.
				            aimList[0] = Transition.scaleImage(imgForeground, 1, imgForeground.getWidth(), imgForeground.getHeight(), imgForeground.getWidth(), imgForeground.getHeight() / 3);
				            aimList[1] = Transition.scaleImage(imgForeground, 1, imgForeground.getWidth(), imgForeground.getHeight(), imgForeground.getWidth(), 2 * imgForeground.getHeight() / 3);
				            aimList[2] = imgForeground;
			            
							d = 0;
							for(i= 0;i < 3;i++){
								d -= imgForeground.getHeight() / 3;
								
								g.drawImage(background, 0, d, Graphics.TOP | Graphics.LEFT);
								// Drawing at height + d keeps the squeezed copy on the bottom edge
								// as it grows. Example: a 320-high picture on a 320-high screen
								// uses d = -106, -212 and -318, giving y = 214, 108 and 2; the
								// final draw then moves it to 0.
								g.drawImage(aimList[i], 0, height + d, Graphics.TOP | Graphics.LEFT);
								propagateFlags();

								if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
									SlideShowCanvas.drawMenuBar(g);
								}
								
								SlideShow.mainCanvas.refresh();
								Thread.sleep(330);
							}
							g.drawImage(imgForeground,  0, 0, Graphics.TOP | Graphics.LEFT);
							SlideShow.mainCanvas.refresh();
						}catch(Exception e){
							
						}

					}else{
						Image[] aimList = new Image[3];
						try{
				            aimList[0] = Transition.scaleImage(imgForeground, 1, imgForeground.getWidth(), imgForeground.getHeight(), imgForeground.getWidth(), imgForeground.getHeight() / 3);
				            aimList[1] = Transition.scaleImage(imgForeground, 1, imgForeground.getWidth(), imgForeground.getHeight(), imgForeground.getWidth(), 2 * imgForeground.getHeight() / 3);
				            aimList[2] = imgForeground;
			            
							d = 0;
							for(i = 0;i < 3;i++){
								d += imgForeground.getHeight() / 3;
								
								g.drawImage(background, 0, d, Graphics.TOP | Graphics.LEFT);
								// In this direction the copy stays at the top edge while the old
								// picture slides down beneath it.
								g.drawImage(aimList[i], 0, 0, Graphics.TOP | Graphics.LEFT);
								propagateFlags();

								if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
									SlideShowCanvas.drawMenuBar(g);
								}
								
								SlideShow.mainCanvas.refresh();
								Thread.sleep(330);
							}
							g.drawImage(imgForeground,  0, 0, Graphics.TOP | Graphics.LEFT);
							SlideShow.mainCanvas.refresh();
						}catch(Exception e){
							
						}
					}
					break;
			  case 6:/* bSlideH3 */
					if(SlideShowCanvas.lastDirection == 1){
						Image[] aimList = new Image[3];
						try{
							// Horizontal version of the squeeze: width goes to one third, two
							// thirds and then full, with height unchanged. Direction 1 grows from
							// the right edge and any other direction grows from the left.
							aimList[0] = Transition.scaleImage(imgForeground, 1, imgForeground.getWidth(), imgForeground.getHeight(), imgForeground.getWidth() / 3, imgForeground.getHeight());
							aimList[1] = Transition.scaleImage(imgForeground, 1, imgForeground.getWidth(), imgForeground.getHeight(), 2 * imgForeground.getWidth() / 3, imgForeground.getHeight());
							aimList[2] = imgForeground;
							
							d = 0;
							for(i= 0;i < 3;i++){
								d -= imgForeground.getWidth() / 3;
								
								g.drawImage(background,  d,  0, Graphics.TOP | Graphics.LEFT);
								g.drawImage(aimList[i],  width + d,  0, Graphics.TOP | Graphics.LEFT);
								
								if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
									SlideShowCanvas.drawMenuBar(g);
								}
								
								SlideShow.mainCanvas.refresh();
								propagateFlags();
								
								Thread.sleep(330);
							}
							g.drawImage(imgForeground,  0,  0, Graphics.TOP | Graphics.LEFT);
							SlideShow.mainCanvas.refresh();
						}catch(Exception e){
							
						}
					}else{
						Image[] aimList = new Image[3];
						try{
				            aimList[0] = Transition.scaleImage(imgForeground, 1, imgForeground.getWidth(), imgForeground.getHeight(), imgForeground.getWidth() / 3, imgForeground.getHeight());
				            aimList[1] = Transition.scaleImage(imgForeground, 1, imgForeground.getWidth(), imgForeground.getHeight(), 2 * imgForeground.getWidth() / 3, imgForeground.getHeight());
				            aimList[2] = imgForeground;
			            
							d = 0;
							for(i= 0;i < 3;i++){
								d += imgForeground.getWidth() / 3;
								
								g.drawImage(background,  d,  0, Graphics.TOP | Graphics.LEFT);
								g.drawImage(aimList[i],  0,  0, Graphics.TOP | Graphics.LEFT);
								
								if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
									SlideShowCanvas.drawMenuBar(g);
								}
								
								SlideShow.mainCanvas.refresh();
								propagateFlags();
								
								Thread.sleep(330);
							}
							g.drawImage(imgForeground,  0,  0, Graphics.TOP | Graphics.LEFT);
							SlideShow.mainCanvas.refresh();
						}catch(Exception e){
							
						}
					}
				break;
			  case 7:{
					int otvalue = 0;
					int stripWidth = 0,stripHeight = 0;
					int cc = 0;
					int[] dHeight = null;
					int colCount = 0;
					
			    	stripWidth = width;
			   		// The screen is cut into ten full-width horizontal strips. Each strip is
			   		// revealed by clipping a full draw of the new picture to a rectangle whose
			   		// left edge moves across the screen.
			   		stripHeight = height / 10;
			   		dHeight = new int[10];
			   		
			   		// 最後の帯は割り切れない残りの高さも含める
			   		for(t= 0;t < 10;t++){
			   			cc = t * stripHeight;
			   			if(t == 9){
			   				// Example: height 208 gives strips 20 high, and otvalue = 208 - 180 -
			   				// 20 = 8, so dHeight[9] is 28 and the strips cover the whole height.
			   				otvalue = height - cc - stripHeight;
			   			}
			   			dHeight[t] = stripHeight + otvalue;
			   			otvalue = 0;
			   		}
					if(SlideShowCanvas.lastDirection == 1){
						// m starts at twice the picture width and falls by width/10 on each of 20
						// frames. Strip k's left edge is m - (k+1)·width/10, so lower strips lead.
						// Example: at width 240, m runs 480, 456 and so on, strip 9 reaches x = 0
						// at frame 10 and strip 0 at frame 19.
						for(m = 2 * imgForeground.getWidth(),duration = 0; duration < 20;duration++){
							for (colCount = 0; colCount < 10; colCount++){
								// A negative edge skips the strip. An edge that falls by width/10
								// per frame from at or above 0 passes through [0, width/10)
								// exactly once, and there it snaps to 0 so the strip is drawn
								// whole.
								if(m - (colCount + 1) * stripWidth/10 >= 0){
									if(m - (colCount + 1) * stripWidth/10 < stripWidth/10){
										g.setClip(0, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
									}else{
										g.setClip(m - (colCount + 1) * stripWidth/10, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
									}
									
									g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
									// Resetting the clip to the full screen stops the previous
									// strip's clip from cutting off the menu bar or later strips.
									g.setClip(0, 0, width, height);
									propagateFlags();
								}
							}
							if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
								SlideShowCanvas.drawMenuBar(g);
							}
							
							Thread.sleep(20);
							SlideShow.mainCanvas.refresh();
							m -= stripWidth/10;
						}
					}else{
						// In the other direction m starts at minus the picture width and rises.
						// The clip spans a full screen width from the edge, so while the edge is
						// negative the visible part [0, edge + width) grows rightward, with upper
						// strips leading.
						for(m = -imgForeground.getWidth(),duration = 0; duration < 20;duration++){
							for (colCount = 0; colCount < 10; colCount++){
								// Once m passes screenWidth - width/5, every strip is clipped from
								// 0 and drawn whole; at width 240 that happens on the last frame,
								// when m = 216.
								if(m > SlideShowCanvas.screenWidth - stripWidth/5){
									g.setClip(0, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
								}else{
									g.setClip(m - (colCount + 1) * stripWidth/10, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
								}
								
								g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
								g.setClip(0, 0, width, height);
								propagateFlags();
							}
							if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
								SlideShowCanvas.drawMenuBar(g);
							}
							
							Thread.sleep(20);
							SlideShow.mainCanvas.refresh();
							m += stripWidth/10;
						}
					}
					// The full picture is drawn once more, so the end result does not depend on
					// where the stepping arithmetic left each strip.
					g.drawImage(imgForeground,  0, 0, Graphics.TOP | Graphics.LEFT);
					if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
						SlideShowCanvas.drawMenuBar(g);
					}
				}
				break;
			  case 8:{
					int otvalue = 0;
					int stripWidth = 0,stripHeight = 0;
					int cc = 0;
					int[] dHeight = null;
					int colCount = 0;
					
			    	stripWidth = width;
			   		stripHeight = height / 10;
			   		dHeight = new int[10];
			   		
			   		for(t= 0;t < 10;t++){
			   			cc = t * stripHeight;
			   			if(t == 9){
			   				otvalue = height - cc - stripHeight;
			   			}
			   			dHeight[t] = stripHeight + otvalue;
			   			otvalue = 0;
			   		}
			   		
					if(SlideShowCanvas.lastDirection == 1){
						// Same strips with a mirrored delay: strips 0–4 use offsets 1 to 5 and
						// strips 5–9 use offsets 6 down to 2. The middle strips trail the top and
						// bottom ones, so the revealed edge forms a wedge. There are 15 frames
						// starting from m = 1.5 × screen width.
						for(m = 3 * width / 2,duration = 0; duration < 15;duration++){
							for (colCount = 0; colCount < 10; colCount++){
								if (colCount < 5){
									// The edge must be strictly positive here, so an edge landing
									// exactly on 0 skips the strip for that frame; the full draw
									// after the loop covers any strip left short.
									if(m - (colCount + 1) * stripWidth/10 > 0){
										if(m - (colCount + 1) * stripWidth/10 < stripWidth/10){
											g.setClip(0, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
										}else{
											g.setClip(m - (colCount + 1) * stripWidth/10, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
										}
										
										propagateFlags();
										
										g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
										g.setClip(0, 0, width, height);
									}
								}else{
									if(m - (10 - colCount + 1) * stripWidth/10 > 0){
										if(m - (10 - colCount + 1) * stripWidth/10 < stripWidth/10){
											g.setClip(0, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
										}else{
											g.setClip(m - (10 - colCount + 1) * stripWidth/10, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
										}
										
										propagateFlags();

										g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
										g.setClip(0, 0, width, height);
									}
								}
							}/*end 10*/
							if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
								SlideShowCanvas.drawMenuBar(g);
							}
							
							SlideShow.mainCanvas.refresh();
							Thread.sleep(20);
							m -= stripWidth/10;
						}
					}else{
						// The other direction starts at m = -width/2 and rises. A strip draws
						// while its edge is at most the screen width, and switches to a full-strip
						// clip once the edge passes screenWidth - width/10.
						for(m = -width / 2,duration = 0; duration < 15;duration++){
							for (colCount = 0; colCount < 10; colCount++){
								if (colCount < 5){
									if(m - (colCount + 1) * stripWidth/10 <= SlideShowCanvas.screenWidth){
										if(m - (colCount + 1) * stripWidth/10 > SlideShowCanvas.screenWidth - stripWidth/10){
											g.setClip(0, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
										}else{
											g.setClip(m - (colCount + 1) * stripWidth/10, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
										}
										
										propagateFlags();

										g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
										g.setClip(0, 0, width, height);
									}
								}else{
									if(m - (10 - colCount + 1) * stripWidth/10 <= SlideShowCanvas.screenWidth){
										if(m - (10 - colCount + 1) * stripWidth/10 > SlideShowCanvas.screenWidth -stripWidth/10){
											g.setClip(0, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
										}else{
											g.setClip(m - (10 - colCount + 1) * stripWidth/10, cc = (colCount * stripHeight), stripWidth, dHeight[colCount]);
										}
										
										propagateFlags();

										g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
										g.setClip(0, 0, width, height);
									}
								}
							}/*end 10*/
							if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
								SlideShowCanvas.drawMenuBar(g);
							}
							
							SlideShow.mainCanvas.refresh();
							Thread.sleep(20);
							m += stripWidth/10;
						}
					}
					// As in the previous effect, a final full draw makes the result independent of
					// where each strip stopped.
					g.drawImage(imgForeground,  0, 0, Graphics.TOP | Graphics.LEFT);
					if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
						SlideShowCanvas.drawMenuBar(g);
					}
				}
				break;
			  case 9:{
					int[] order;
					int orderLen = 0;
					
					// Cell size is the screen size divided by 5 in each direction, truncated; the
					// last column and row absorb the remainder through the clip choice below.
					int step = width/taisu1;
					int step2 = height/taisu2;
					
					// 5x5のマスを渦巻き状に描画する順番
					order = new int[25];
					
					// Cells are numbered row × 5 + column. Direction 2 walks a clockwise spiral
					// from the top-left corner: along the top row, down the right column, back
					// along the bottom, up the left, then inward to the centre cell 12.
					if(SlideShowCanvas.lastDirection == 2){
						order[0] = 0;
						order[1] = 1;
						order[2] = 2;
						order[3] = 3;
						order[4] = 4;
						order[5] = 9;
						order[6] = 14;
						order[7] = 19;
						order[8] = 24;
						order[9] = 23;
						order[10] = 22;
						order[11] = 21;
						order[12] = 20;
						order[13] = 15;
						order[14] = 10;
						order[15] = 5;
						order[16] = 6;
						order[17] = 7;
						order[18] = 8;
						order[19] = 13;
						order[20] = 18;
						order[21] = 17;
						order[22] = 16;
						order[23] = 11;
						order[24] = 12;
					}else{
						// Any other direction uses the mirror image: leftward from the top-right
						// corner, down the left column, across the bottom, up the right, and
						// inward to cell 12.
						order[0] = 4;
				  		order[1] = 3;
				  		order[2] = 2;
				  		order[3] = 1;
				  		order[4] = 0;
				  		order[5] = 5;
				  		order[6] = 10;
				  		order[7] = 15;
				  		order[8] = 20;
				  		order[9] = 21;
				  		order[10] = 22;
				  		order[11] = 23;
				  		order[12] = 24;
				  		order[13] = 19;
				  		order[14] = 14;
				  		order[15] = 9;
				  		order[16] = 8;
				  		order[17] = 7;
				  		order[18] = 6;
				  		order[19] = 11;
				  		order[20] = 16;
				  		order[21] = 17;
				  		order[22] = 18;
				  		order[23] = 13;
				  		order[24] = 12;
					}
			   		
			   		for(orderLen = 0;orderLen < 25;orderLen++){
						// Column is the index mod 5 and row is the index divided by 5. Example: on
						// a 176 by 208 screen (cells 35 by 41), cell 13 gets left = 3 × 35 = 105
						// and top = 2 × 41 = 82.
						left = ((order[orderLen])%taisu1) * (step);
						d = (order[orderLen]/taisu2) * (step2);
						
						// Right-column cells stretch to the screen's right edge, bottom-row cells
						// to its bottom edge and corner 24 to both, so truncation leaves no
						// unpainted margin. Example: width 176 makes the right column 36 wide
						// instead of 35.
						if(order[orderLen] == 4 || order[orderLen] == 9 || order[orderLen] == 14 || order[orderLen] == 19){
							g.setClip(left, d, width - left, step2);
						}else if(order[orderLen] == 24){
							g.setClip(left, d, width - left, height - d);
						}else if(order[orderLen] == 23 || order[orderLen] == 22 || order[orderLen] == 21 || order[orderLen] == 20){
							g.setClip(left, d, step, height - d);
						}else{
							g.setClip(left, d, step, step2);
						}
						
						g.drawImage(imgForeground, 0, 0, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, width, height);
						
						propagateFlags();
						
						if(SlideShowCanvas.screenState == SlideShowCanvas.STATE_MENU){
							SlideShowCanvas.drawMenuBar(g);
						}
						
						// The 25 cells take 20 ms each.
						Thread.sleep(20);
						SlideShow.mainCanvas.refresh();
					}/*end orderLen*/
				}
				break;
			  default:
			  	break;
			}// end switch
			// This runs unless an exception escaped to the outer catch. The new picture becomes
			// the background at origin 0,0, ready for the next transition.
			setOrigin(0, 0);
			setBackground(imgForeground);
			// KeyState ends up holding, for each of these eight keys, whether it was seen pressed
			// at any propagateFlags call during this transition.
			KeyState.key0 = dirtyFlagKey0;
			KeyState.keyStar = dirtyFlagStar;
			KeyState.keyHash = dirtyFlagHash;
			KeyState.keyLeft = dirtyFlagLeft;
			KeyState.keyRight = dirtyFlagRight;
			KeyState.keyUp = dirtyFlagUp;
			KeyState.softLeft = dirtyFlagSoftLeft;
			KeyState.softRight = dirtyFlagSoftRight;
		}catch(Exception e){
			// An escaping exception, such as a missing picture resource or a null background on
			// the first slide or fade, is only printed. The background, origin and key updates
			// above are then skipped.
			System.out.println(e.toString());
		}
	}/* ------------------------------------------
	 runTransition
	 ------------------------------------------ */

	public static void propagateFlags() {
		// Every animated effect calls this once per frame, strip or cell. The else-if chain
		// records only the first held key in this order: fire, left, right, 0, star, hash, soft
		// left, soft right, up. A key held together with a higher one goes unrecorded on that
		// call.
		if(KeyState.keyFire){
			dirtyFlagFire = true;
		}else if(KeyState.keyLeft){
			dirtyFlagLeft = true;
		}else if(KeyState.keyRight){
			dirtyFlagRight = true;
		}else if(KeyState.key0){
			dirtyFlagKey0 = true;
		}else if(KeyState.keyStar){
			dirtyFlagStar = true;
		}else if(KeyState.keyHash){
			dirtyFlagHash = true;
		}else if(KeyState.softLeft){
			dirtyFlagSoftLeft = true;
		}else if(KeyState.softRight){
			dirtyFlagSoftRight = true;
		}else if(KeyState.keyUp){
			dirtyFlagUp = true;
		}
	}

	/* ------------------------------------------
	 public methods
	 ------------------------------------------ */
	public static int getBackgroundHeight(){
		// Precondition: background must already be set by setBackground or a finished transition.
		// It starts as null, and then this throws NullPointerException; the width getter below has
		// the same rule.
		return background.getHeight();
	}

	/* ------------------------------------------
	 getBackgroundWidth
	 ------------------------------------------ */
	public static int getBackgroundWidth(){
		return background.getWidth();
	}

	/* ------------------------------------------
	 getOriginX
	 ------------------------------------------ */
	public static int getOriginX(){
		return originX;
	}

	/* ------------------------------------------
	 getOriginY
	 ------------------------------------------ */
	public static int getOriginY(){
		return originY;
	}
   
	/* ------------------------------------------
	 drawImageAt
	 ------------------------------------------ */
	public static void  drawImageAt(Graphics g,Image image,int sX,int sY, int width, int height, int type){
		// The width and height parameters are not used; the image is drawn at its own size, with
		// type as the anchor.
		g.drawImage(image,  sX, sY, type);
	}

	public static Image scaleImage(Image src, int mode, int srcWidth, int srcHeight, int dstWidth, int dstHeight){
		// Debug-only guard. It requests garbage collection, estimates the bytes the scale needs
		// and returns src unscaled when less than 400000 bytes would remain, also writing the
		// figure to SlideShowCanvas.statusText.
		if(debugMemory){
			// メモリーチェック
			Runtime.getRuntime().gc();
			
			long old_freeMemory = Runtime.getRuntime().freeMemory();
			long new_heapSize = 2;
			long needMemory = 2;
			
			// スケール処理に必要なメモリ量
			new_heapSize = srcWidth * srcHeight * 4 + dstWidth * dstHeight * 4 + dstWidth * dstHeight * 2;
			// The estimate counts 4 bytes per source pixel and 6 per target pixel. Example: a 240
			// by 320 source squeezed to 240 by 106 needs 307200 + 101760 + 50880 = 459840.
			needMemory = new_heapSize;
	
			System.out.println("old_freeMemory = " + old_freeMemory + ", needMemory = " + needMemory);
			System.out.println("freeAfter = " + (old_freeMemory - needMemory));
			SlideShowCanvas.statusText = "freeAfter = " + (old_freeMemory - needMemory);
			// 実行
			if((old_freeMemory - needMemory) < 400000){
				System.out.println("failedZoom");
				return src;
			}
		}
		int srcW = srcWidth;
		int srcH = srcHeight;
		int[] srcMap = new int[srcW * srcH];
		
	    // srcWidth and srcHeight select the region read from the top-left of src; they must not
	    // exceed its size, or getRGB throws.
	    src.getRGB(srcMap, 0, srcW, 0, 0, srcW, srcH);
	    
	    int dstW = dstWidth;
	    int dstH = dstHeight;
	    
	    int[] dstMap = new int[dstW * dstH];
	    
	    if(mode == 1){// Nearest
	    	int dstY = 0;
	    	int idxY = 0;
	      
	    	for(dstY = 0; dstY < dstH; dstY++){
	    		// Nearest neighbour maps each target row and column back by integer ratio.
	    		// Example: squeezing 320 rows to 106 makes target row 105 read source row 105 ×
	    		// 320 / 106 = 316.
	    		idxY = dstY * srcH / dstH;
	    		for(int dstX = 0; dstX < dstW; dstX++){
	    			dstMap[dstX + dstY * dstW] = srcMap[idxY * srcW + dstX * srcW / dstW];
	    		}
	    	}
	    }else{
	    	if (mode == 2){// Bi-linear interpolation
	    		int baseX0 = 0;
	    		int baseY0 = 0;
	    		int baseX1 = 0;
	    		int baseY1 = 0;
	    		int intX = 0;
	    		int intY = 0;
	    		int nX = 0;
	    		int nY = 0;
	    		int idx00 = 0;
	    		int idx01 = 0;
	    		int idx10 = 0;
	    		int idx11 = 0;
	    		int val00 = 0;
	    		int val01 = 0;
	    		int val10 = 0;
	    		int btmR = 0;
	    		int btmG = 0;
	    		int btmB = 0;
	    		int sclX = 0;
	    		int sclY = 0;
	    		
	    		// These are the last source row and column indexes. The neighbour used for
	    		// interpolation is clamped to them so lookups stay inside srcMap.
	    		int rversMax = srcH - 1;
	    		int oversMax = srcW - 1;
	    		
	    		for(int dstY = 0; dstY < dstH; dstY++){
	    			intY = dstY * srcH / dstH;
	    			nY = intY == rversMax ? intY:intY + 1;
	    			
	    			// This is the fraction between two source rows in thousandths, from 0 to 999.
	    			// Example: stretching 100 rows to 200, target row 3 gives intY = 1 and sclY =
	    			// 1500 - 1000 = 500, an even mix of rows 1 and 2.
	    			sclY = dstY * 1000 * srcH / dstH - intY * 1000;
	    			
	    			baseY0 = intY * srcW;
	    			baseY1 = nY * srcW;
	    			for(int dstX = 0; dstX < dstW; dstX++){
	    				intX = dstX * srcW / dstW;
	    				nX = intX == oversMax ? intX:intX + 1;
	    				
	    				sclX = dstX * 1000 * srcW / dstW - intX * 1000;
	    				
	    				baseX0 = baseY0 + intX;
		        

	    				baseX1 = baseY1 + intX;

	    				// idx00 and idx01 are the two source pixels on the upper row; idx10 and
	    				// idx11 are on the lower row.
	    				idx00 = srcMap[baseX0];
	    				
	    				idx01 = srcMap[baseY0 + nX];
	    				
	    				idx10 = srcMap[baseX1];
	    				
	    				idx11 = srcMap[baseY1 + nX];
		        
	    				// 上段の横方向補間
	    				val00 = (1000 - sclX) * (idx00 >> 16 & 0xFF) + sclX * (idx01 >> 16 & 0xFF);
	    				val01 = (1000 - sclX) * (idx00 >> 8 & 0xFF) + sclX * (idx01 >> 8 & 0xFF);
	    				val10 = (1000 - sclX) * (idx00 & 0xFF) + sclX * (idx01 & 0xFF);
	    				
	    				val00 /= 1000;
	    				val01 /= 1000;
	    				val10 /= 1000;
	    				
	    				// 下段の横方向補間
	    				btmR = (1000 - sclX) * (idx10 >> 16 & 0xFF) + sclX * (idx11 >> 16 & 0xFF);
	    				btmG = (1000 - sclX) * (idx10 >> 8 & 0xFF) + sclX * (idx11 >> 8 & 0xFF);
	    				btmB = (1000 - sclX) * (idx10 & 0xFF) + sclX * (idx11 & 0xFF);
	    				
	    				btmR /= 1000;
	    				btmG /= 1000;
	    				btmB /= 1000;
	    				
	    				// 縦方向補間
	    				val00 = (1000 - sclY) * val00 + sclY * btmR;
	    				val01 = (1000 - sclY) * val01 + sclY * btmG;
	    				val10 = (1000 - sclY) * val10 + sclY * btmB;
	    				
	    				val00 /= 1000;
	    				val01 /= 1000;
	    				val10 /= 1000;
	    				
	    				// Each channel is weighted in thousandths, divided by 1000 and repacked as
	    				// RGB with the alpha bits left at 0, so any transparency in src is not
	    				// carried over.
	    				dstMap[dstX + dstY * dstW] = (val00 << 16 | val01 << 8 | val10);
	    			}
	    		}
	    	}
	    }
	    
	    System.gc();
	    
	    // processAlpha false makes the result fully opaque. A mode other than 1 or 2 leaves dstMap
	    // all zeros, which gives opaque black. A zero target width or height makes createRGBImage
	    // throw IllegalArgumentException, which modes 5 and 6 catch.
	    Image sclImage = Image.createRGBImage(dstMap, dstW, dstH, false);
	    
	    // Heap確認用
	    System.gc();
	    
	    return sclImage;
	}
   
	/* ------------------------------------------
	 setOrigin
	 ------------------------------------------ */
	public static void setOrigin(int dx, int dy){
		// Only the fade effect reads the origin, and runTransition resets it to 0,0 after each
		// transition.
		originX = dx;
		originY = dy;
	}/* ------------------------------------------
	 setOrigin
	 ------------------------------------------ */

	/* ------------------------------------------
	 setBackground
	 ------------------------------------------ */
	public static void setBackground(Image bg){
		// This stores only the reference. runTransition passes each newly shown picture here, so
		// the next effect animates away from it.
		background = bg;
	}

	public static void doNothing(int x ,int y){}

}/* ------------------------------------------
 Transition
 ------------------------------------------ */
