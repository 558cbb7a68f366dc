package brirerio.com.peekeasy.parentactivity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.parse.ParseFile;

import java.io.ByteArrayOutputStream;

/**
 * Parent of the app's screens: the picture a screen takes with the camera (shown in contentImage,
 * uploaded from imageFile when changedImage is set) and the keyboard helper.
 */
public class BaseActivity extends AppCompatActivity {

    // Apart from the codes the screens use themselves (1, 102, 105).
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    private static final int REQUEST_IMAGE_CAPTURE = 202;

    protected ImageView contentImage;
    protected ParseFile imageFile;
    protected boolean changedImage;

    /**
     * Opens the camera app for a picture; without the CAMERA permission it asks first and opens the
     * camera once granted. The result arrives in onActivityResult.
     */
    public void openSomeActivityForResult(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openSomeActivityForResult(this);
        }
    }

    /**
     * The camera app answers a thumbnail in the "data" extra: it becomes the picture shown and the
     * one uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            if (bitmap != null) {
                Glide.with(this).load(bitmap).into(contentImage);
                bitmapToParseFile(bitmap);
            }
        }
    }

    /**
     * Makes the bitmap the picture to upload (JPEG) and marks it as changed, which the editors'
     * save checks require.
     */
    public void bitmapToParseFile(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        imageFile = new ParseFile("image.jpg", stream.toByteArray());
        changedImage = true;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
