/*
 * Host stand-in: Robolectric's legacy graphics copy only 4-byte pixels in
 * Bitmap.copyPixelsFromBuffer. This shadow also reads the 2-byte RGB_565 pixels, little-endian as
 * liblx520's Decode writes them, that VideoPlay.onDraw copies. Registered in robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {

  @Override
  @Implementation
  protected void copyPixelsFromBuffer(Buffer src) {
    if (getConfig() != Bitmap.Config.RGB_565) {
      super.copyPixelsFromBuffer(src);
      return;
    }
    // Only a ByteBuffer is read here; Android's Bitmap also accepts a ShortBuffer or IntBuffer,
    // which this cast rejects.
    ByteBuffer bytes = (ByteBuffer) src;
    int[] colors = new int[getWidth() * getHeight()];
    for (int i = 0; i < colors.length; i++) {
      int pixel = (bytes.get() & 0xff) | (bytes.get() & 0xff) << 8;
      int red = (pixel >> 11) * 255 / 31;
      int green = (pixel >> 5 & 0x3f) * 255 / 63;
      int blue = (pixel & 0x1f) * 255 / 31;
      colors[i] = 0xff000000 | red << 16 | green << 8 | blue;
    }
    setPixels(colors, 0, getWidth(), 0, 0, getWidth(), getHeight());
  }
}
