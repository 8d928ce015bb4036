/*
 * Plays sprite animations packed in a byte array, drawing each frame as image parts placed from an
 * origin and shifted by the camera. setSequence walks the array to a sequence, notes where its
 * first frame starts and measures its width; update draws the current frame and steps to the next
 * one once its time elapses. Images must be chosen before setSequence, since the width measurement
 * reads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {

   public long nextFrameTime;
   public int frameDuration;
   public int frameIndex;
   public int frameCount;
   public int targetY;
   public int sequenceId;
   /**
    * Start of the current frame's parts; the byte before holds the part count, the one before that
    * the duration.
    */
   public int dataPos;
   public int loopStart;
   public int originX;
   public int originY;
   /**
    * Span measured for the sequence given to start; used when mirroring.
    */
   public int totalWidth;
   public int spanWidth;
   public int mode;
   public byte[] frameData;
   public Image[] images;
   public FrameSet frameSet;
   public int targetX;
   public boolean looping;
   public boolean running;
   public boolean finished;
   public static Graphics graphics;

   public final void start(FrameSet anim, int seq, boolean isLoop) {
      this.frameData = anim.frameData;
      this.frameSet = anim;
      this.frameIndex = 0;
      this.nextFrameTime = 0L;
      this.sequenceId = -1;
      this.selectImages(1);
      this.setSequence(seq, isLoop);
      this.totalWidth = this.spanWidth;
   }

   private void selectImages(int m) {
      this.mode = m;
      this.images = this.mode == 1 ? this.frameSet.forwardImages : this.frameSet.reverseImages;
   }

   private void drawFrame() {
      int partPos = this.dataPos;
      // camera position; the horizontal value is kept in 8.8 fixed point
      int scrollX = Game.cameraX >> 8;
      int scrollY = Game.cameraY;

      // Each part is three bytes: image index, x offset, y offset.
      for(int f = 0; f < this.frameData[this.dataPos - 1]; ++f) {
         byte imgRef = this.frameData[partPos];
         int w = this.images[imgRef].getWidth();
         int h = this.images[imgRef].getHeight();
         int dx;
         int shift;
         if(this.mode == 1) {
            dx = this.originX + this.frameData[partPos + 1];
            shift = scrollX;
         } else {
            // mirrored: place parts from the right edge of the sequence span
            dx = this.originX + this.totalWidth - this.frameData[partPos + 1] - scrollX;
            shift = w;
         }

         dx -= shift;
         int dy = this.originY + this.frameData[partPos + 2] - scrollY;
         if(dx + w >= 0 && dy + h >= 0 && dx < 128 && dy < 160) {
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(this.images[imgRef], dx, dy, 20);
         }

         partPos += 3;
      }

   }

   public final void update() {
      if(this.frameData != null) {
         this.drawFrame();
         // The frame is drawn every call but advances only when due; a finished animation keeps
         // showing its last frame.
         if(System.currentTimeMillis() >= this.nextFrameTime && !this.finished && this.running) {
            if(this.frameIndex == this.frameCount - 1) {
               if(this.looping) {
                  this.frameIndex = 0;
                  // Steps back to the first frame's duration byte so the code below rereads it.
                  this.dataPos = this.loopStart - 2;
               } else {
                  this.finished = true;
               }
            } else {
               this.dataPos += this.frameData[this.dataPos - 1] * 3;
               ++this.frameIndex;
            }

            if(!this.finished) {
               // Durations are in 50 ms units: a byte of 4 gives 200 ms.
               this.frameDuration = this.frameData[this.dataPos] * 50;
               this.dataPos += 2;
               this.nextFrameTime = System.currentTimeMillis() + this.frameDuration;
            }

         }
      }
   }

   public final void setSequence(int seqIndex, boolean isLoop) {
      // Repeating the current sequence does nothing, so a finished one is not restarted.
      if(this.sequenceId != seqIndex) {
         this.sequenceId = seqIndex;
         this.frameIndex = 0;
         this.dataPos = 0;
         this.looping = isLoop;
         this.finished = false;
         this.running = true;

         // skip over earlier sequences until the requested one is reached
         while(true) {
            this.frameCount = this.frameData[this.dataPos];
            this.frameDuration = this.frameData[this.dataPos + 1] * 50;
            // A sequence opens with its frame count, then the first frame's duration and part
            // count; this lands on the first part.
            this.dataPos += 3;
            if(seqIndex == 0) {
               int pos = this.dataPos;
               int minX = 255;
               int maxX = -255;

               for(int frame = 0; frame < this.frameCount; ++frame) {
                  int partCount = this.frameData[pos - 1];

                  for(int part = 0; part < partCount; ++part) {
                     int width = this.images[this.frameData[pos]].getWidth();
                     byte x;
                     if((x = this.frameData[pos + 1]) < minX) {
                        minX = x;
                     }

                     if(x + width > maxX) {
                        maxX = x + width;
                     }

                     pos += 3;
                  }

                  pos += 2;
               }

               // E.g. parts at x -4 width 10 and x 6 width 8 give 14 - (-4) = 18.
               this.spanWidth = maxX - minX;
               this.loopStart = this.dataPos;
               this.nextFrameTime = System.currentTimeMillis() + this.frameDuration;
               return;
            }

            --seqIndex;

            // Each step skips a frame's parts plus the next frame's two header bytes, ending two
            // past the next sequence's start, undone below.
            for(int frame = 0; frame < this.frameCount; ++frame) {
               this.dataPos += this.frameData[this.dataPos - 1] * 3 + 2;
            }

            this.dataPos -= 2;
         }
      }

   }
}
