/* Stand-in for simple-crop-image's CropImage activity (the library is not served): without a user to place the
 * crop box, it crops the image file at "image-path" to its largest centred aspectX:aspectY rectangle, writes it back
 * to the same file (PNG for a .png path, JPEG otherwise) and returns RESULT_OK with "image-path"; RESULT_CANCELED
 * when the file can't be read or written. The callers' "scale" only matters with an output size, which they never
 * give, so it is not read. */
package eu.janmuller.android.simplecropimage;

import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(IMAGE_PATH);
		Bitmap image = BitmapFactory.decodeFile(path);
		if (image == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int width = image.getWidth(), height = image.getHeight();
		int aspectX = getIntent().getIntExtra(ASPECT_X, width), aspectY = getIntent().getIntExtra(ASPECT_Y, height);
		// 宽高比 aspectX:aspectY 的最大居中矩形
		int cropWidth = width, cropHeight = height;
		if ((long) width * aspectY > (long) height * aspectX) {
			cropWidth = height * aspectX / aspectY;
		} else {
			cropHeight = width * aspectY / aspectX;
		}
		Bitmap cropped = Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth,
				cropHeight);
		try {
			FileOutputStream out = new FileOutputStream(path);
			cropped.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		finish();
	}
}
