package com.galnenia.GalneniaActivity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// MediaStoreにデータを保管するためのクラス
class SaveImage implements Runnable{
    String _fileName;
    byte[] _data;

    //保存する画像の名前をセットする
    public void SetFileName(String fileName){
        _fileName = fileName;
    }

    //ファイル保存の結果をUnityへ通知
    public void ReturnResult(boolean success){
        if(success){
            // Reports the outcome to the Unity object named "Main Camera".
            UnityPlayer.UnitySendMessage("Main Camera","CallbackSaveImage","SUCCESS");
        }else{
            UnityPlayer.UnitySendMessage("Main Camera","CallbackSaveImage","FAILED");
        }
    }

    @Override
    public void run() {
        //キャッシュフォルダの画像を取得
        File imageFile = new File(GalneniaUnityPlayerNativeActivity.GetContext().getCacheDir() + "/images", "SaveImage.png");
        // The buffer is sized to the file length; a missing or unreadable file reports FAILED.
        _data = new byte[(int)imageFile.length()];

        try(FileInputStream imageStream = new FileInputStream(imageFile)) {
            // Uses a single read call.
            imageStream.read(_data,0,_data.length);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("DEBUG", e.getClass().getName()+ " " + e.getMessage());
            ReturnResult(false);
            return;
        }

        //保存するデータの設定
        ContentValues contentValues = new ContentValues();  //mediastoreの各データを設定するためのクラス
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,_fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE,"image/png");
        // While IS_PENDING is 1, other apps cannot see the entry until writing is done.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING,1);

        ContentResolver contentResolver = GalneniaUnityPlayerNativeActivity.GetContext().getContentResolver();
        //データ保存用のUriを新規作成
        Uri pictureUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),contentValues);
        // No entry was made, for example when the volume is unavailable.
        if(pictureUri == null){
            ReturnResult(false);
            return;
        }

        try(ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(pictureUri,"w",null);
            FileOutputStream output = new FileOutputStream(parcelFileDescriptor.getFileDescriptor())){
            //データの書き込み
            output.write(_data);
        }catch (IOException e){
            e.printStackTrace();
            Log.d("DEBUG", e.getClass().getName()+ " " + e.getMessage());
            // On a write failure the entry is left pending and FAILED is reported.
            ReturnResult(false);
            return;
        }

        //write終了したことをpendingを0にして更新
        contentValues.clear();
        contentValues.put(MediaStore.MediaColumns.IS_PENDING,0);
        contentResolver.update(pictureUri,contentValues,null,null);

        ReturnResult(true);
    }
}
