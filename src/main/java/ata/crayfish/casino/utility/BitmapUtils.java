/*
 * Decodes an image file downscaled by a power-of-two sample size chosen from its dimensions,
 * returning null when decoding runs out of memory.
 */
package ata.crayfish.casino.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    public static Bitmap decodeFile(String filePath, int maxWidth, int maxHeight) {
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,o);

        //Find the correct scale value. It should be the power of 2.
        int width_tmp=o.outWidth, height_tmp=o.outHeight;
        int scale=1;
        if(height_tmp > maxHeight || width_tmp > maxWidth){
            while(true){
                // Halving stops as soon as either side would drop to or below its limit, so the
                // result can exceed the bounds: 4000x3000 with 1000x1000 limits stops at scale 2,
                // about 2000x1500.
                if(height_tmp/2 <=maxHeight || width_tmp/2 <=maxWidth)
                    break;
                height_tmp/=2;
                width_tmp/=2;
                scale*=2;
            }
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize=scale;
        o2.inJustDecodeBounds = false;
        try{
        	return BitmapFactory.decodeFile(filePath,o2);
        }catch(OutOfMemoryError oome){
        	return null;
        }
    }
}
