/*
 * Animates one floating label made of "+", a number and a letter, drawn with a TileMap's glyph
 * cells. After an optional start delay, update moves it by its velocity in units per second and
 * ages it until its lifetime ends. Lifetime is 100 ms per frame of the first glyph cell. Draw
 * measures the string, centres it on its scaled position and advances a pen across the cells.
 */
import javax.microedition.lcdui.Graphics;

// Floating "+N" score text drawn with animated glyph cells
public final class GlyphText {
   private String text;
   private short x;
   private short y;
   private short velocityX;
   private short velocityY;
   private short delay;
   private short age;
   private short lifetime;
   private TileMap font;

   public GlyphText(int value, int suffix, int startX, int startY, int speedX, int speedY, int startDelay, TileMap glyphs) {
      // The suffix picks a letter from 'A'; for example value 5 with suffix 1 gives "+5B".
      this.text = new StringBuffer().append("+").append(value).append((char)(65 + suffix)).toString();
      this.x = (short)startX;
      this.y = (short)startY;
      this.velocityX = (short)speedX;
      this.velocityY = (short)speedY;
      this.delay = (short)startDelay;
      this.font = glyphs;
      // For example, 6 frames in cell 0 give a 600 ms lifetime.
      this.lifetime = (short)(100 * this.font.cellFrames[0].length);
   }

   /**
    * Maps '+' to cell 10, 'A' to 'D' to cells 11 to 14 and digits to 0 to 9.
    */
   private static int digitValue(char ch) {
      if (ch == '+')
         return 10;
      if (ch == 'A')
         return 11;
      if (ch == 'B')
         return 12;
      if (ch == 'C')
         return 13;
      if (ch == 'D')
         return 14;
      return ch - '0';
   }

   public final boolean update(int elapsed) {
      if (this.delay > 0) {
         // While delayed, the label neither moves nor ages and stays alive; the countdown is
         // clamped at zero.
         this.delay -= elapsed;
         if (this.delay < 0) {
            this.delay = 0;
         }

         return true;
      } else {
         // Velocities are per second; velocityY of -200 over 50 ms moves y by -10, and products
         // under 1000 truncate to no movement.
         this.x += this.velocityX * elapsed / 1000;
         this.y += this.velocityY * elapsed / 1000;
         this.age += elapsed;
         // Returning false tells the caller the label has outlived its lifetime.
         return this.age < this.lifetime;
      }
   }

   public final void draw(Graphics graphics, int offsetX, int scaleX, int scaleY) {
      if (this.delay <= 0) {
         String label = this.text;
         // Positions are fixed point in 1/1024 units; x 100 with scaleX 2048 gives 200, which is
         // then shifted by 321 minus offsetX.
         int centerX = 321 - offsetX + (this.x * scaleX >> 10);
         int drawY = Layout.boardY + (this.y * scaleY >> 10);
         int penX = centerX;
         // The frame advances every 100 ms, and glyphs with fewer frames hold their last one.
         int frame = this.age / 100;
         int totalWidth = 0;

         // Measure the string so it can be centred on its position
         for (int index = 0; index < label.length(); ++index) {
            char ch = label.charAt(index);
            int glyph = digitValue(ch);
            int frameCount = this.font.cellFrames[glyph].length;
            int glyphFrame = frame;
            if (frame >= frameCount) {
               glyphFrame = frameCount - 1;
            }

            if (index > 0) {
               // The first glyph's width is skipped, and half the sum is later subtracted so the
               // label centres on its position.
               totalWidth += this.font.getWidth2(glyph, glyphFrame);
            }
         }

         penX -= totalWidth >> 1;

         for (int index = 0; index < label.length(); ++index) {
            char ch = label.charAt(index);
            int glyph = digitValue(ch);
            int frameCount = this.font.cellFrames[glyph].length;
            int glyphFrame = frame;
            if (frame >= frameCount) {
               glyphFrame = frameCount - 1;
            }

            if (index > 0) {
               // Each glyph after the first is pulled left by its cell's left offset, and the pen
               // then moves on by the cell's right edge.
               penX -= this.font.getCellLeft(glyph, glyphFrame);
            }

            this.font.drawCellAnimated(graphics, glyph, glyphFrame, penX, drawY, 0);
            penX += this.font.getCellRight(glyph, glyphFrame);
         }
      }
   }
}
