package com.ixdavio;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.ixdavio.SwipeBack.SwipeBackActivity;
import com.ixdavio.models.ExBitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The profile screen: the avatar, which a tap changes from the gallery, and the way to WebDAV
 * backup.
 */
public class MeActivity extends SwipeBackActivity {
    ImageView metx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        metx = (ImageView) findViewById(R.id.metx);
        metx.setImageBitmap(ExBitmap.bitmaptxhdbg);
        metx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 0);
            }
        });
        findViewById(R.id.medav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MeActivity.this, WebDavActivity.class));
            }
        });
    }

    /**
     * The picked picture becomes "txhd", at most 500 px wide. "tx" is deleted, so the next home
     * screen blurs the new avatar into its header and saves that as "tx".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
            // A provider may answer no cursor, no row or no DATA column: no readable file, no change.
            if (cursor == null) return;
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imagePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();

            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, null);
            if (bitmap == null) return;
            if (bitmap.getWidth() > 500) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 500, 500 * bitmap.getHeight() / bitmap.getWidth(), true);
            }
            try {
                FileOutputStream fos = openFileOutput("txhd", Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            deleteFile("tx");
            ExBitmap.bitmaptxhdbg = bitmap;
            ExBitmap.bitmaphdbg = null;
            metx.setImageBitmap(bitmap);
        }
    }
}
