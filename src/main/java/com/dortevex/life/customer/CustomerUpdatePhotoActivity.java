/*
 * Lets the signed-in user choose a new picture from the camera or the media store, preview it in a
 * zoomable view, and upload it. onCreate shows the current picture from the URL extra. The select
 * button fixes the target file and opens an action sheet, and onActivityResult hands each result
 * to showPhoto. showPhoto decodes a scaled bitmap for display and calls saveBitmap, which writes a
 * compressed copy and points mTempFile at it. mTempFile is the shared state: the upload button
 * sends whatever it holds with mImageType, and refuses to run while it is null.
 */
package com.dortevex.life.customer;

import android.Manifest;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.ImageLoaderUtil;
import com.dortevex.life.util.PhotoSmallUtil;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 修改用户头像
 */
public class CustomerUpdatePhotoActivity extends NavigationBarActivity implements  View.OnClickListener{
    private User  mUser;
    //图片类型
    private String  mImageType ;
    //网络图片的路径
    private String  mImageUrl ;
    //上传图片名称
    private  String  mImageName ;
    /**
     * Adds pinch zoom to mImage; update() must be called whenever the image's bitmap changes so
     * the zoom matrix fits the new size.
     */
    private PhotoViewAttacher mAttacher;
    private ImageView  mImage ;
    private Button  mSelecterPhoto ;
    private Button  mUpdatePhoto ;
    /**
     * The file the upload sends. Set to the SD path plus mImageName when selection starts,
     * repointed by saveBitmap to the compressed copy, and reset to null when loading, decoding or
     * writing fails.
     */
    private  File  mTempFile ;
    private  static  final  int  REQUEST_CODE_TAKING_PICTURE =  100 ;
    private  static  final  int  REQUEST_CODE_SELECT_PICTURE = 200 ;
    private  static  final  int  REQUEST_CODE_CLIP_PHOTO =  300 ;
    /**
     * Key under which a successful upload returns mImageType to the calling activity.
     */
    public static final String EXTRA_RESULT = "result";
    public static final  int  REQUEST_CODE_UPDATE =  0x102;
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_update_photo);
        mUser =User.get(this);
        mImageType = this.getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
        mImageUrl = this.getIntent().getStringExtra("com.dortevex.EXTRA_ICON");
        initView();
        try{
            // The loader fills mImage asynchronously, so the attacher is refreshed only in
            // onLoadingComplete; the started and failed overrides just call super.
            ImageLoaderUtil.imageLoader.displayImage(mImageUrl,
                    mImage, ImageLoaderUtil.getInstance().options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            mAttacher.update();
                        }
                    });
        }catch(Exception  e){
            e.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog exists only once an upload has started; dismissing it here stops it from
        // outliving the activity window.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    @Override
    protected  void onActivityResult(int  requestCode ,  int  resultCode ,  Intent  data){
        // Only requestCode is switched on, so any other code, including REQUEST_CODE_CLIP_PHOTO,
        // is ignored.
        switch(requestCode){
            case REQUEST_CODE_TAKING_PICTURE:
                // The camera wrote straight into mTempFile through EXTRA_OUTPUT, so its plain path
                // is parsed as the Uri and data is not read.
                showPhoto( Uri.parse(mTempFile.getAbsolutePath()));
                break;
            case REQUEST_CODE_SELECT_PICTURE:
                // The gallery returns a content Uri, which is resolved here to a file path.
                // Missing data or an unresolvable Uri clears mTempFile so the upload button
                // refuses.
                String selectedPath = data != null ? getRealPathFromURI(data.getData()) : null;
                if(selectedPath != null){
                    showPhoto(Uri.parse(selectedPath));
                }else{
                    mTempFile = null ;
                }
                break;
        }

    }
    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.selecterPhoto:
              //选择本机照片
                mImageName = mImageType+".png";
               // mTempFile is non-null from this point, even if the sheet is then cancelled.
               mTempFile = new File(Util.getSDPath(), mImageName);
               ActionSheet actionSheet = new ActionSheet(CustomerUpdatePhotoActivity.this);
                actionSheet.addMenuItem(R.string.taking_picture, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Runtime permission checks exist only from API 23; on older releases the
                        // camera is launched directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ActivityCompat.checkSelfPermission(CustomerUpdatePhotoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                // Both branches send the same request with code 0; the answer
                                // arrives in onRequestPermissionsResult, which starts the camera
                                // if access was granted.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(CustomerUpdatePhotoActivity.this, Manifest.permission.CAMERA)) {
                                    ActivityCompat.requestPermissions(CustomerUpdatePhotoActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                                } else {
                                    ActivityCompat.requestPermissions(CustomerUpdatePhotoActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                                }
                            } else {
                                // hasCarema shows its own toast when it returns false, so nothing
                                // more is done here.
                                if (hasCarema()) {
                                    Intent  intent = new Intent(  MediaStore.ACTION_IMAGE_CAPTURE);
                                    // EXTRA_OUTPUT makes the camera app save the full image into
                                    // mTempFile rather than return it in the result intent.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                                    startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
                                }

                            }
                        } else {
                            if (hasCarema()) {
                                Intent  intent = new Intent(  MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                                startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
                            }


                        }

                    }
                });
                actionSheet.addMenuItem(R.string.photo_album, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);

                    }
                });
                actionSheet.setCancelButton(R.string.button_cancel, null);
                actionSheet.show();
                break;
            case R.id.updatePhoto:

               //更新照片
                if(mTempFile  == null){
                    Toast.makeText(this.getApplication(),R.string.customer_select_picture,Toast.LENGTH_SHORT).show();
                }else{

                    // Kept in a field so onDestroy can dismiss it if the screen closes mid-upload.
                    mMyProgressDialog = MyProgressDialog.show(this);
                    WebService.upDataPhone(mUser.getUsername(), mTempFile, mImageType,
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    if (mMyProgressDialog != null) {
                                        mMyProgressDialog.dismiss();
                                    }
                                    // The result is set without finishing, so the caller sees
                                    // RESULT_OK with the type only after the user leaves this
                                    // screen.
                                    Intent it = new Intent();
                                    it.putExtra(EXTRA_RESULT, mImageType);
                                    setResult(RESULT_OK, it);
                                    Toast.makeText(CustomerUpdatePhotoActivity.this.getApplication(), R.string.customer_upload_successfully, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers,
                                                      String responseString, Throwable throwable) {
                                    super.onFailure(statusCode, headers, responseString, throwable);
                                    if (mMyProgressDialog != null) {
                                        mMyProgressDialog.dismiss();
                                    }
                                    Toast.makeText(CustomerUpdatePhotoActivity.this.getApplication(), R.string.customer_upload_failure, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    // The JSON-bodied failure is forwarded with a null string, so
                                    // both failure kinds share one dismiss-and-toast path.
                                    onFailure(statusCode, headers, (String) null, throwable);
                                }
                            });
                }
                break;
        }
    }

    /**
     * 展示照片
     */
    private void showPhoto(Uri photoUri){
            String imagePath ;
            // Content Uris are resolved through the media store; anything else is taken as a path,
            // so "/sdcard/a.png" is used as it stands.
            if(photoUri.toString().contains("content://")){
                imagePath = getRealPathFromURI(photoUri);
            }else{
                imagePath = photoUri.toString();
            }
            // A null bitmap means the source could not be read, so mTempFile is cleared and the
            // old preview stays.
            Bitmap  bitmap = PhotoSmallUtil.compressBySize(imagePath, 720, 1280, 80);
            if(bitmap  == null){
                mTempFile = null ;
            }else{
                // Saved before display; saveBitmap compresses again from imagePath and does not
                // reuse this bitmap.
                saveBitmap(imagePath);
                mImage.setImageBitmap(bitmap);
                mAttacher.update();
            }

    }

    /**
     * 保存头像到本地
     *
     */
    public void saveBitmap(String imagePath) {
        // mkdir creates only the last directory level, so the SD path itself must already exist.
        File appDir = new File(Util.getSDPath(), "JDSmart");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // Named by mImageName, so repeated picks of the same type overwrite the same file.
        File file = new File(appDir, mImageName);
        // Repointed before writing; any compress or write failure below resets it to null so the
        // upload is refused.
        mTempFile =  file ;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // A null result is turned into an IOException so it takes the same reset path as a
            // write error.
            byte[] bytes = PhotoSmallUtil.compressSize(imagePath, 700, 1280, 80);
            if (bytes == null) {
                throw new IOException("compress failed");
            }
            fos.write(bytes);
            fos.flush();
        } catch (FileNotFoundException e) {
            mTempFile = null ;
            e.printStackTrace();
        } catch (IOException e) {
            mTempFile = null ;
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether or not the write succeeded.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }  // 进行压缩后在保存
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission dialog delivers empty arrays, and that case only reaches
        // super.
        if(grantResults.length > 0){
            // Only the first result is checked because the single request made asks for CAMERA
            // alone.
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED ){
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                Toast.makeText(this.getApplication(),R.string.customer_open_camera_failure,Toast.LENGTH_SHORT).show();
            }else{
                // Granted: launches the same capture as the direct path, writing into the
                // mTempFile set in onClick.
                if(hasCarema()){
                    Intent  intent = new Intent(  MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                    startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
                }

            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //初始化控件
    private  void  initView(){
        mImage = (ImageView)findViewById(R.id.image);
        mSelecterPhoto = (Button)findViewById(R.id.selecterPhoto);
        mUpdatePhoto = (Button)findViewById(R.id.updatePhoto);
        // onClick has no case for the image id, so taps on mImage fall through the switch and do
        // nothing.
        mImage.setOnClickListener(this);
        mSelecterPhoto.setOnClickListener(this);
        mUpdatePhoto.setOnClickListener(this);

        // Must be created before onCreate's loader callback or showPhoto can call update() on it.
        mAttacher = new PhotoViewAttacher(mImage );
         mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){

             @Override
             public void onPhotoTap(View view, float x, float y) {

             }
         });

    }
    /** 判断手机是否有照相功能*/
    private  boolean hasCarema(){
        boolean  flag = false ;
        PackageManager pm = this.getPackageManager();
        // Either a back or a front camera is enough.
        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
            flag = true ;
        }else{
            flag = false ;
            Toast.makeText(CustomerUpdatePhotoActivity.this ,"No camera found" ,Toast.LENGTH_SHORT ).show();
        }
        return  flag ;
    }
    // 从 content:// 形式的 Uri 获取文件绝对路径
    private String getRealPathFromURI(Uri contentUri) {
        // The DATA column of the media store holds the file path of the image.
        String[] proj = { MediaStore.Images.Media.DATA };

        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        // Calling loadInBackground directly runs the query synchronously on the calling thread.
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return null;
        }
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // A missing column or an empty cursor gives null; the finally block closes the cursor
            // on every return.
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

}
