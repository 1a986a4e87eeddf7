/*
 * Runs an Android live wallpaper that paints a flag picture and a frame picture stretched to the
 * screen, eighteen twinkling sparkle sprites at random spots, and sprites spawned by touches that
 * fall down the screen. The service creates one engine per wallpaper instance, and each engine
 * keeps its own sprite list and sparkle offsets. Frames come from a Handler loop that reschedules
 * itself every 100 ms while the wallpaper is visible, plus extra immediate draws on touches and
 * offset changes. Pictures and resource ids are read from MainActivity statics, and createBubble
 * and drawScene lock the same engine instance around the shared sprite list.
 */
package com.Ixleren.usaflaglivewallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;


public class FlagLiveWallpaperService extends WallpaperService {

	/**
	 * Log tag for the verbose messages written by createBubble.
	 */
	static final String TAG = "NYAN";






	




	@Override
	public void onCreate() {
		super.onCreate();
		// Android restarts the wallpaper without the launcher after a reboot, so the pictures it
		// reads are loaded here when the launcher has not set them.
		if (MainActivity.finalflagimage == null) {
			MainActivity.loadPictures(getResources());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each call yields a fresh engine, so wallpaper previews and the home screen keep separate
		// sprite lists and share only the MainActivity statics.
		return new MyWallpaperEngine();
	}


	class MyWallpaperEngine extends Engine {


		private Bitmap bubbleImage;
		/**
		 * Rebuilt on every frame by drawScene; slots 0 to 5 match the imageIndex values
		 * createBubble picks.
		 */
		private Bitmap[] bubbleImageArray = new Bitmap[6];


        /**
         * Rebuilt on every frame and each drawn three times, giving eighteen sparkles per frame.
         */
        public Bitmap spark1, spark2, spark3, spark4, spark5, spark6;





		/**
		 * Built with no looper argument, so it runs drawRunner on the looper of the thread that
		 * constructs the engine.
		 */
		private final Handler handler = new Handler();
		private ArrayList<Bubble> bubbles = new ArrayList<Bubble>();
		/**
		 * createBubble removes one sprite only when the list already holds more than this, so
		 * after each add the list holds at most 21.
		 */
		private int bubblesLimit = 20;
		/**
		 * Exclusive upper bound for the random speed, so horizontal drift per frame ranges from -6
		 * to 6.
		 */
		int speed = 7;

		private ArrayList<BubblePair> overlappingPairs = new ArrayList<BubblePair>();

		private final Runnable drawRunner = new Runnable() {
			@Override
			public void run() {
				draw();
			}
		};

		/**
		 * Checked by draw to decide whether to schedule the next frame.
		 */
		private boolean visible = true;

		MyWallpaperEngine() {
			bubbleImage = BitmapFactory.decodeResource(getResources(), R.mipmap.star4);


			overlappingPairs.clear();

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this Android delivers no touches, and onTouchEvent never runs.
			setTouchEventsEnabled(true);
		}



		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				// Posting starts the frame loop at once instead of waiting 100 ms.
				handler.post(drawRunner);
			} else {
				handler.removeCallbacks(drawRunner);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing the flag stops a draw that is already running from posting another frame
			// onto a dead surface.
			this.visible = false;
			handler.removeCallbacks(drawRunner);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Redraws at once when the home screen scrolls; draw also resets the pending timer, so
			// the loop does not double up.
			draw();
		}

		void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
		    try {
		      // lockCanvas returns null when no surface is ready; that frame is skipped, but the
		      // next one is still scheduled below.
		      c = holder.lockCanvas();
		      if (c != null) {
		          drawScene(c);
		      }
		    } finally {
		      if (c != null) {
		        holder.unlockCanvasAndPost(c);
		      }
		    }
		    // draw is reached from the runner, from touches and from offset changes, so dropping
		    // any pending callback first leaves exactly one frame queued.
		    handler.removeCallbacks(drawRunner);
		    if(visible){
		    	// 100 ms gives about ten frames per second.
		    	handler.postDelayed(drawRunner, 100);
		    }
		}

		@Override
		public  void onTouchEvent(MotionEvent event) {
			// Runs for every motion event, including moves and lifts, so a drag leaves a trail of
			// sprites.
			createBubble((int) event.getX(), (int) event.getY());
			super.onTouchEvent(event);
		}


        /**
         * Shift applied to sparkle positions, grown by drawScene each frame; createBubble also
         * writes the removed index into sparkOffsetX.
         */
        int sparkOffsetX = 0;
        int sparkOffsetY = 0;

		Bubble bubble;
		public void createBubble(int x, int y) {
			// Locks the same engine instance as the synchronized drawScene, so the list is not changed
			// during a render.
			synchronized (this) {
				bubble = new Bubble();
				bubble.x = x;
				bubble.y = y;
				// Math.random() is below 1, so the index is always 0 to 5.
				bubble.imageIndex = (int) (Math.random() * 6);
				Log.v(TAG, "image: " + bubble.imageIndex);

				// Relies on drawScene having filled bubbleImageArray first. Sprites are square, so
				// half the width serves as the radius.
				bubble.radius = bubbleImageArray[bubble.imageIndex].getWidth()/2;

				// Truncation gives 0 to 6, for example 0.99 times 7 is 6.93, which becomes 6; the
				// coin flip below then makes it negative half the time.
				bubble.offsetX = (int) (Math.random() * speed);
				if (Math.random() > 0.5)
					bubble.offsetX *= -1;

				bubble.offsetY = (int) (Math.random() * speed);
				if (Math.random() > 0.5)
					bubble.offsetY *= -1;

				if (bubbles.size() > bubblesLimit) {
					try {
						// The cast truncates toward zero, so for example 0.5 gives 9 and 0.02
						// gives -0.6, which becomes 0; at a size of 21 the last two sprites,
						// indexes 19 and 20, are never the ones removed.
						int i = (int) (Math.random() * bubblesLimit - 1);
						sparkOffsetX = i;
						bubbles.remove(i);
					} catch (ArrayIndexOutOfBoundsException e) {
						Log.v(TAG, "size: " + bubbles.size() + "index: "
								+ sparkOffsetX);
					}
				}

				bubbles.add(bubble);

				// Called while holding the lock; drawScene is synchronized on the same object, and
				// Java locks are reentrant, so this does not block.
				draw();
			}
		}



		/**
		 * Reads the bitmaps and resource ids from MainActivity statics, which the launcher or the
		 * service's onCreate sets before the first frame.
		 */
		synchronized void drawScene(Canvas canvas) {
			
		    canvas.save();


            int hei = canvas.getHeight();
            int wi = canvas.getWidth();


            // Both pictures are scaled to the full canvas on every frame and drawn in order, so
            // the frame covers the flag.
            Bitmap flag = Bitmap.createScaledBitmap(MainActivity.finalflagimage, canvas.getWidth(), canvas.getHeight(),true);

            Bitmap frame = Bitmap.createScaledBitmap(MainActivity.finalframeimage, canvas.getWidth(), canvas.getHeight(),true);

            canvas.drawBitmap(flag, 0, 0, null);



            canvas.drawBitmap(frame, 0, 0, null);









            // Sprite side is hei / 50 + 50 pixels, for example a 1920 px tall canvas gives 38 + 50
            // = 88 px squares.
            bubbleImageArray[0] =  Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[0]), hei / 50 + 50, hei / 50 + 50, false);
            bubbleImageArray[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[1]), hei / 50 + 50, hei / 50 + 50, false);
            bubbleImageArray[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[2]), hei / 50 + 50, hei / 50 + 50, false);
            bubbleImageArray[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[3]), hei / 50 + 50, hei / 50 + 50, false);
            bubbleImageArray[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[4]), hei / 50 + 50, hei / 50 + 50, false);
            bubbleImageArray[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.selectedparticle[5]), hei / 50 + 50, hei / 50 + 50, false);


            spark1 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[0]), hei / 50 + 50, hei / 50 + 50, false);
            spark2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[1]), hei / 50 + 50, hei / 50 + 50, false);
            spark3 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[2]), hei / 50 + 50, hei / 50 + 50, false);
            spark4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[3]), hei / 50 + 50, hei / 50 + 50, false);
            spark5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[4]), hei / 50 + 50, hei / 50 + 50, false);
            spark6 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), MainActivity.twinklinstar[5]), hei / 50 + 50, hei / 50 + 50, false);


            Random randomInt = new Random();

            // Every sparkle gets a new random position each frame, shifted by the offsets with
            // mixed signs; nextInt needs a positive width and height.
            canvas.drawBitmap(spark1, randomInt.nextInt(wi)+sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);
            canvas.drawBitmap(spark2, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)+sparkOffsetY, null);
            canvas.drawBitmap(spark3, randomInt.nextInt(wi)+sparkOffsetX, randomInt.nextInt(hei)+sparkOffsetY, null);
            canvas.drawBitmap(spark4, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)+sparkOffsetY, null);
            canvas.drawBitmap(spark5, randomInt.nextInt(wi)+sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);
            canvas.drawBitmap(spark6, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)+sparkOffsetY, null);

            canvas.drawBitmap(spark1, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);
            canvas.drawBitmap(spark2, randomInt.nextInt(wi)+sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);
            canvas.drawBitmap(spark3, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)+sparkOffsetY, null);
            canvas.drawBitmap(spark4, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);
            canvas.drawBitmap(spark5, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);
            canvas.drawBitmap(spark6, randomInt.nextInt(wi)+sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);

            canvas.drawBitmap(spark1, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)+sparkOffsetY, null);
            canvas.drawBitmap(spark2, randomInt.nextInt(wi)+sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);
            canvas.drawBitmap(spark3, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)+sparkOffsetY, null);
            canvas.drawBitmap(spark4, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);
            canvas.drawBitmap(spark5, randomInt.nextInt(wi)+sparkOffsetX, randomInt.nextInt(hei)+sparkOffsetY, null);
            canvas.drawBitmap(spark6, randomInt.nextInt(wi)-sparkOffsetX, randomInt.nextInt(hei)-sparkOffsetY, null);

            // Each frame adds 10 to 19; with a 1080 px wide canvas the reset below comes after
            // roughly 75 frames, about seven seconds.
            sparkOffsetX = sparkOffsetX + randomInt.nextInt(10) + 10;
            sparkOffsetY = sparkOffsetY + randomInt.nextInt(10) + 10;

            if (sparkOffsetX >wi){
                sparkOffsetX =0;
                sparkOffsetY =0;
            }

			if (bubbles.size() > 0) {
				Iterator<Bubble> q = bubbles.iterator();
				while (q.hasNext()) {
					bubble = q.next();
					// The sprite is drawn centred on its point, then moved sideways by its offset
					// and down by 40 to 99 pixels for the next frame.
					canvas.drawBitmap(bubbleImageArray[bubble.imageIndex],bubble.x - bubble.radius, bubble.y
							- bubble.radius, null);
					bubble.x += bubble.offsetX;
					bubble.y = bubble.y + randomInt.nextInt(60) + 40;
					// track which pairs of bubbles currently overlap
					for (int i = 0; i < bubbles.size(); i++) {
						for (int j = i + 1; j < bubbles.size(); j++) {
							double distance = Math.sqrt(Math.pow(bubbles.get(i).x
									- bubbles.get(j).x, 2)
									+ Math.pow(bubbles.get(i).y - bubbles.get(j).y,
											2));
							// Circles touch when the radii sum reaches the centre distance, for
							// example radii 44 and 44 with centres 80 apart give 88 >= 80.
							if (bubbles.get(i).radius + bubbles.get(j).radius >= distance) {

								boolean pairIsNew = true;
								
								// Keeps each (i, j) pair listed once, however many frames the two
								// stay overlapped.
								for (int p = 0; p < overlappingPairs.size(); p++) {
									if ((overlappingPairs.get(p).key1 == i && overlappingPairs
											.get(p).key2 == j)) {
										pairIsNew = false;
									}
								}
								if (pairIsNew) {
									BubblePair pair = new BubblePair();
									pair.key1 = i;
									pair.key2 = j;
									
									overlappingPairs.add(pair);
								}
							}
							else {
								// Drops a recorded pair once the two no longer overlap. The keys
								// are list positions, so removals from bubbles shift them.
								int pairIndex = -1;
								for (int p = 0; p < overlappingPairs.size(); p++) {
									if (overlappingPairs.get(p).key1 == i
											&& overlappingPairs.get(p).key2 == j) {
										pairIndex = p;
									}
								}
								if (pairIndex != -1) {
									try {
										overlappingPairs.remove(pairIndex);
										// Shrinks the backing array after each removal.
										overlappingPairs.trimToSize();
									} catch (RuntimeException c) {
									}
								}
							}

						}
					}
				}
			}


		    // Pairs with the save at the start of the method.
		    canvas.restore();
		}
	}
}
