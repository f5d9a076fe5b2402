/*
 * Shows, replaces and deletes the picture of the goods item Var.GoodsID. onCreateView loads the
 * current picture into c_pic and wires three buttons: a camera capture, a gallery pick, and a
 * delete that asks for confirmation first. Both the camera and gallery results arrive in
 * onActivityResult, which reuses c_pic and saves the new image. Var.PictureFromFile() is checked
 * at each load, save and delete. It chooses between files under Pictures, named from the goods
 * code, and rows in VarPic keyed by MasterID. c_pic is set in onCreateView, so the view must exist
 * before a result comes back.
 */
package com.bralavia.marsagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Photo tab of the goods card. It shows, replaces and deletes the picture of Var.GoodsID. When
 * Var.PictureFromFile() is true the picture is a file under Pictures; otherwise it is a blob row
 * in VarPic.
 */
public class CardGoods_Fragment_Foto extends Fragment {
    View rootView;
    /**
     * Taken from the inflated view and used for the confirmation dialog, its colours and the
     * toasts.
     */
    Context context;

    /**
     * Request code of the gallery pick; onActivityResult handles every other successful result as
     * a camera capture, including the 13 used by the camera button.
     */
    static final int GALLERY_REQUEST = 1;
    private ImageView c_pic;
    private Button btn_pic, btn_file, btn_clear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager; the fragment returns it
        // from this method.
        rootView = inflater.inflate(R.layout.cardgoods_fragment_foto, container, false);
        context = rootView.getContext();

        c_pic = (ImageView) rootView.findViewById(R.id.c_pic);
        btn_pic = (Button) rootView.findViewById(R.id.btn_pic);
        btn_pic.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // No output file is given, so the camera returns only a
                                           // small bitmap in the "data" extra, which
                                           // onActivityResult reads.
                                           Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                           startActivityForResult(cameraIntent, 13);
                                       }
                                   }
        );

        btn_file = (Button) rootView.findViewById(R.id.btn_file);
        btn_file.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                                            photoPickerIntent.setType("image/*");
                                            startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
                                        }
                                    }
        );

        btn_clear = (Button) rootView.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // Nothing is removed until the positive button is
                                             // pressed; the dialog only collects the choice.
                                             AlertDialog.Builder ad = new AlertDialog.Builder(context);
                                             ad.setTitle("Удаление фото");  // заголовок
                                             ad.setMessage("Вы уверены что хотите удалить фото?"); // сообщение
                                             ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int which) {
                                                             // File mode deletes both the .jpg and the .png for
                                                             // this code, because loading accepts either;
                                                             // delete() on a missing file just returns false,
                                                             // which is ignored.
                                                             if (Var.PictureFromFile()) {
                                                                 File file = new File(Var.GetMainPath() + "/Pictures/GOODS_" + Var.dbHelper.CodeByID(Var.GoodsID) + ".jpg");
                                                                 file.delete();
                                                                 new File(Var.GetMainPath() + "/Pictures/GOODS_" + Var.dbHelper.CodeByID(Var.GoodsID) + ".png").delete();
                                                                 // Resource id 0 clears the image so the view matches
                                                                 // the emptied storage.
                                                                 c_pic.setImageResource(0);
                                                             } else {
                                                                 // Removes every VarPic row of this goods item,
                                                                 // whatever its FieldName.
                                                                 String query = "Delete from VarPic where MasterID=?";
                                                                 Var.db.execSQL(query, new Object[]{String.valueOf(Var.GoodsID)});
                                                                 c_pic.setImageResource(0);
                                                             }
                                                         }
                                                     }
                                             );
                                             // No is a plain dismiss and does nothing.
                                             ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                                         public void onClick(DialogInterface dialog, int arg1) {
                                                         }
                                                     }
                                             );
                                             // Back or a tap outside cancels the dialog, which
                                             // shows the toast rather than running the No handler.
                                             ad.setCancelable(true);
                                             ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                         public void onCancel(DialogInterface dialog) {
                                                             Toast.makeText(context, "Вы ничего не выбрали",
                                                                     Toast.LENGTH_LONG).show();
                                                         }
                                                     }
                                             );
                                             AlertDialog dlg = ad.create();
                                             // getButton returns the dialog's buttons only after
                                             // show(), so recolouring follows it.
                                             dlg.show();
                                             // красный заголовок
                                             Var.AlertDialogTitlecolor(dlg,context.getResources().getColor(android.R.color.holo_red_dark));
                                             // красные кнопки
                                             Button positive_button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                                             Button negative_button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
                                             positive_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                                             negative_button.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                                         }
                                     }
        );

        // The .jpg is tried first and the .png only if it is absent; if neither exists, c_pic
        // keeps what the layout gives it.
        if (Var.PictureFromFile()) {
            File PicFile = new File(Var.GetMainPath() + "/Pictures/GOODS_" + Var.dbHelper.CodeByID(Var.GoodsID) + ".jpg");
            if (!PicFile.exists()) {
                PicFile = new File(Var.GetMainPath() + "/Pictures/GOODS_" + Var.dbHelper.CodeByID(Var.GoodsID) + ".png");
            }
            if (PicFile.exists()) {
                Uri imageUri = Uri.fromFile(PicFile);
                c_pic.setImageURI(imageUri);
            }
        } else {
            try {
                // The picture is read only when the goods row exists in Object, and only the first
                // VarPic row's blob is used; any exception is swallowed, leaving the image as the
                // layout gives it.
                Cursor cursor = Var.db.rawQuery("Select * from Object where Rowguid=?", new String[]{String.valueOf(Var.GoodsID)});
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    Cursor curpic = Var.db.rawQuery("Select Pic from VarPic where MasterID=?", new String[]{String.valueOf(Var.GoodsID)});
                    curpic.moveToFirst();
                    if (curpic.getCount() > 0) {
                        byte[] byteArray = curpic.getBlob(0);
                        // decodeByteArray returns null for bytes it cannot decode, and
                        // setImageBitmap(null) then shows nothing.
                        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        c_pic.setImageBitmap(bmp);
                    }
                    curpic.close();
                }
                cursor.close();
            } catch (Exception e) {

            }
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the view and the stored picture unchanged.
        if (resultCode==Activity.RESULT_OK) {
            Bitmap bmp;
            // For a gallery pick the image is shown from its Uri and the bitmap is read back from
            // the view's drawable; the cast expects that drawable to be a BitmapDrawable.
            if (requestCode==GALLERY_REQUEST) {
                Uri selectedImage = data.getData();
                c_pic.setImageURI(selectedImage);
                BitmapDrawable drawable = (BitmapDrawable) c_pic.getDrawable();
                bmp = drawable.getBitmap();
            } else {
                // For a camera capture the thumbnail bitmap from the extras is both shown and
                // saved.
                bmp = (Bitmap) data.getExtras().get("data");
                c_pic.setImageBitmap(bmp);
            }
            // JPEG at quality 100 encoded into img, which the database branch stores.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] img = bos.toByteArray();
            if (Var.PictureFromFile()) {
                // File mode always writes .jpg; an older .png stays on disk, but loading prefers
                // the .jpg, so the new photo is the one shown.
                File file = new File(Var.GetMainPath() + "/Pictures", "GOODS_" + Var.dbHelper.CodeByID(Var.GoodsID) + ".jpg");
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (Exception e) {
                    Toast.makeText(context, "Фото не сохранено: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    try {
                        // The catch also covers fos still being null when opening the file failed.
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                // Replacing means deleting the old rows first and then inserting exactly one row
                // with FieldName "main".
                String query = "Delete from VarPic where MasterID=?";
                Var.db.execSQL(query, new Object[]{String.valueOf(Var.GoodsID)});
                ContentValues cv = new ContentValues();
                cv.put("MasterID", Var.GoodsID);
                cv.put("FieldName", "main");
                cv.put("Pic", img);
                Var.db.insert("VarPic", null, cv);
            }
        }
    }

}
