/*
 * Edits one goods record, chosen by Var.GoodsID, as a list of two row kinds. The record is read
 * from and written to the Object and VarPic tables through Var.db and Var.dbHelper. Each list
 * entry's "section" value is wrapped by getItem in a DataCardGoods, mapped to a view type, and
 * used by getView to inflate either the details form ("0") or the photo row ("1"). The form saves
 * each edit as it happens, and a measure picker dialog stores the chosen unit. SavePic takes a
 * camera result Intent, shows the bitmap and replaces the stored picture. The fields v and holder
 * are shared and are reassigned on every getView call.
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterCardGoods extends BaseAdapter{
    /**
     * Used for inflating, dialogs, toasts and colors; the photo button casts it to Activity, so it
     * must be one when that row is shown.
     */
    Context cnxt;
    /**
     * Backing rows; every map must hold a "section" value, because getItemViewType and getView
     * call equals on it.
     */
    private List<Map<String, String>> list;
    private LayoutInflater LInflater;
    private View v;
    /**
     * Reassigned by every getView call, so SavePic writes into whichever holder the most recent
     * getView call set.
     */
    private ViewHolder holder;

    public AdapterCardGoods(Context context, List<Map<String, String>> data) {
        list = data;
        cnxt=context;
        LInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public DataCardGoods getItem(int position) {
        // Copies the row map and builds a new DataCardGoods on every call; nothing is cached, and
        // only "section" is read.
        Map<String, String> datanum = new HashMap<String, String>();
        datanum.putAll(list.get(position));
        DataCardGoods d  = new DataCardGoods(datanum.get("section"));
        return d;

    }

    // Two layouts, so a recycled row is always one of the same section.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // "1" gives type 1 and any other value gives type 0; e.g. rows
        // [{section:"0"},{section:"1"}] give types 0 and 1.
        return getData(position).getSection().equals("1") ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it changes when rows are inserted or removed before it.
        return position;
    }

    /**
     * Alias for getItem, used by getItemViewType and getView.
     */
    DataCardGoods getData(int position){
        return(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        v = convertView;
        DataCardGoods eData = getData(position);
        // Widgets are built and filled from the database only when there is no recycled view; a
        // recycled view keeps its text and listeners, and only its holder is taken back from the
        // tag.
        if (v == null) {
            holder = new ViewHolder();
            if(eData.getSection().equals("0")){
                v = LInflater.inflate(R.layout.cardgoods_fragment_total, parent, false);
                holder.c_title = (EditText)v.findViewById(R.id.c_title);
                holder.c_title.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    public void afterTextChanged(Editable s) {

                        // Runs on every text change, including the setText calls below that fill
                        // the form, so loading the record also writes each loaded value back.
                        String query = "Update Object set Title=? where Rowguid=?";
                        Var.db.execSQL(query, new Object[]{s.toString(), Var.GoodsID});
                    }
                });

                holder.c_code = (EditText) v.findViewById(R.id.c_code);
                holder.c_code.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    public void afterTextChanged(Editable s) {

                        // Same pattern as the title: every change of the code field updates the
                        // Code column of the current record.
                        String query = "Update Object set Code=? where Rowguid=?";
                        Var.db.execSQL(query, new Object[]{s.toString(), Var.GoodsID});
                    }
                });
                holder.c_group = (TextView) v.findViewById(R.id.c_group);
                holder.c_price = (TextView) v.findViewById(R.id.c_price);
                // The three price fields get no watchers, so this adapter only displays them.
                holder.c_price_1 = (EditText) v.findViewById(R.id.c_price_1);
                holder.c_price_2 = (EditText) v.findViewById(R.id.c_price_2);
                holder.c_price_3 = (EditText) v.findViewById(R.id.c_price_3);

                holder.c_model = (EditText) v.findViewById(R.id.c_model);
                holder.c_model.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    public void afterTextChanged(Editable s) {
                        // Stored through SetMvl under the "MODEL" key and read back with GetMvl
                        // when the form is filled.
                        Var.dbHelper.SetMvl(Var.GoodsID, "MODEL", s.toString());
                    }
                });

                holder.c_msr = (EditText) v.findViewById(R.id.c_msr);
                // The picker below may run after holder points at another row's holder.
                final EditText c_msr = holder.c_msr;
                holder.c_msr.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_UP opens the picker, and returning true consumes every touch
                        // event, so the EditText's own touch handling does not run.
                        if (event.getAction() == MotionEvent.ACTION_UP){
                            ArrayList<Item> ArrayDomain = new ArrayList<Item>();
                            final AdapterDomain adapterDomain = new AdapterDomain(cnxt, ArrayDomain, "");
                            // The domain adapter is filled with the MEASURE domain before it is
                            // attached to the dialog's list.
                            adapterDomain.LoadDomain("MEASURE");
                            adapterDomain.notifyDataSetChanged();
                            View dlglist = LayoutInflater.from(cnxt).inflate(R.layout.activity_domainitems, null);
                            final ListView pList = (ListView) dlglist.findViewById(R.id.list);
                            pList.setAdapter(adapterDomain);
                            AlertDialog.Builder builder = new AlertDialog.Builder(cnxt);
                            builder.setTitle("Выберите единицу измерение").setCancelable(false);
                            builder.setView(dlglist);

                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            // The dialog is shown before the item listener and the button color
                            // are set; the color must be applied after show, because the button is
                            // available only then.
                            final AlertDialog dlggoods = builder.create();
                            dlggoods.show();

                            pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The chosen row's Rowguid is saved as the MEASURE reference
                                    // through SetRvl, and its title is shown; TitleByRVL reads
                                    // that reference back when the form loads.
                                    String RowID = adapterDomain.getRowguid(position);
                                    String TitleItem = adapterDomain.getTitle(position);
                                    Var.dbHelper.SetRvl(Var.GoodsID, "MEASURE", RowID);
                                    try {
                                        // A failed setText only shows a toast; the dialog is
                                        // closed either way.
                                        c_msr.setText(TitleItem);
                                    } catch (Exception e) {
                                        Toast.makeText(cnxt, e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    dlggoods.cancel();
                                }

                            });

                            Button negative_button = dlggoods.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negative_button.setTextColor(cnxt.getResources().getColor(android.R.color.holo_red_dark));
                        }

                        return true;
                    }
                });

                    // Checks that the Object row for Var.GoodsID exists; if it does, every field
                    // is filled from it, otherwise the record counts as new and only a code from
                    // NewCode("GOODS") is shown.
                    Cursor cursor = Var.db.rawQuery("Select * from Object where Rowguid='" + Var.GoodsID + "'", null);
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        holder.c_title.setText(Var.dbHelper.TitleByID(Var.GoodsID));
                        holder.c_code.setText(Var.dbHelper.CodeByID(Var.GoodsID));
                        holder.c_msr.setText(Var.dbHelper.TitleByRVL(Var.GoodsID,"MEASURE"));
                        // The group shows the title of the record whose id is in this row's
                        // GroupID column.
                        holder.c_group.setText(Var.dbHelper.TitleByID(cursor.getString(cursor.getColumnIndex("GroupID"))));
                        // Each price is read as a float from the same cursor row and formatted
                        // with the pattern shown.
                        holder.c_price_1.setText(Var.mFormat("########0.00#", cursor.getFloat(cursor.getColumnIndex("Price_1"))));
                        holder.c_price_2.setText(Var.mFormat("########0.00#", cursor.getFloat(cursor.getColumnIndex("Price_2"))));
                        holder.c_price_3.setText(Var.mFormat("########0.00#", cursor.getFloat(cursor.getColumnIndex("Price_3"))));
                        holder.c_model.setText(Var.dbHelper.GetMvl(Var.GoodsID, "MODEL"));
                    } else {//Новая запись
                        holder.c_code.setText(Var.dbHelper.NewCode("GOODS"));
                    }
                    // Closed on both branches, after every read from the row.
                    cursor.close();

            }else if(eData.getSection().equals("1")){
                v = LInflater.inflate(R.layout.cardgoods_fragment_foto, parent, false);
                holder.c_pic = (ImageView) v.findViewById(R.id.c_pic);
                // Kept final for the clear dialog, which runs later, when holder may point at
                // another row's holder.
                final ImageView c_pic = holder.c_pic;
                holder.btn_pic = (Button) v.findViewById(R.id.btn_pic);
                holder.btn_pic.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        // The camera result is delivered to the Activity's onActivityResult with
                        // request code 100, not to this adapter.
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        ((Activity)cnxt).startActivityForResult(cameraIntent, 100);
                    }
                });
                holder.btn_clear = (Button) v.findViewById(R.id.btn_clear);
                holder.btn_clear.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        AlertDialog.Builder ad;
                        ad = new AlertDialog.Builder(cnxt);
                        ad.setTitle("Удаление фото");
                        ad.setMessage("Вы уверены что хотите удалить фото?");
                        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // Only "Да" deletes every VarPic row of this goods and blanks the
                                // image; "Нет" does nothing, and only cancelling the dialog shows
                                // the toast.
                                String query="Delete from VarPic where MasterID='" + Var.GoodsID +"'";
                                Var.db.execSQL(query);
                                c_pic.setImageResource(0);
                            }
                        });
                        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                            }
                        });
                        ad.setCancelable(true);
                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Toast.makeText(cnxt, "Вы ничего не выбрали", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                        AlertDialog dlg = ad.create();
                        dlg.show();
                        // The title and button colors are applied after show, because the buttons
                        // are available only once the dialog is shown.
                        Var.AlertDialogTitlecolor(dlg,cnxt.getResources().getColor(android.R.color.holo_red_dark));
                        Button positive_button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button negative_button = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                        positive_button.setTextColor(cnxt.getResources().getColor(android.R.color.holo_red_dark));
                        negative_button.setTextColor(cnxt.getResources().getColor(android.R.color.holo_red_dark));

                    }
                });

                // The picture is loaded only when the Object row exists; the first VarPic row's
                // Pic blob is decoded into a bitmap.
                Cursor cursor = Var.db.rawQuery("Select * from Object where Rowguid='" + Var.GoodsID + "'", null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    Cursor curpic=Var.db.rawQuery("Select Pic from VarPic where MasterID='" + Var.GoodsID + "'", null);
                    curpic.moveToFirst();
                    if (curpic.getCount() > 0) {
                        byte[] byteArray = curpic.getBlob(0);
                        Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        holder.c_pic.setImageBitmap(bmp);
                    }
                    curpic.close();
                }
                cursor.close();


            }
        }else{holder = (ViewHolder) v.getTag();}
        // Runs for new and recycled views alike; on a recycled view it stores the same holder
        // again.
        v.setTag(holder);
        return v;
    }

    /**
     * Each layout fills only its own fields, so the form's holder has no picture widgets and the
     * photo holder has no text fields.
     */
    private static class ViewHolder {
        private EditText c_title;
        private EditText c_code;
        private EditText c_msr;
        private EditText c_model;
        private ImageView c_pic;
        private TextView c_group;
        private TextView c_price;
        private EditText c_price_1;
        private EditText c_price_2;
        private EditText c_price_3;
        private Button btn_pic;
        private Button btn_clear;
    }

    /**
     * Non-static inner class that carries only the section value used to pick the layout.
     */
    public class DataCardGoods{
        private String section;
        public DataCardGoods(String _section ){
                section=_section;
        }
        public String getSection(){
            return section;
        }
    }

    /**
     * Reads the "data" extra, the small bitmap an ACTION_IMAGE_CAPTURE result carries without an
     * output Uri, and shows it. It then compresses the bitmap to JPEG at quality 100 and replaces
     * the record's picture.
     */
    public void SavePic(Intent data){

        Bitmap bmp = (Bitmap) data.getExtras().get("data");
        holder.c_pic.setImageBitmap(bmp);
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] img = bos.toByteArray();

        // Deleting before the insert leaves at most one stored picture per goods id, saved with
        // FieldName "main".
        String query="Delete from VarPic where MasterID='" + Var.GoodsID +"'";
        Var.db.execSQL(query);

        ContentValues cv = new ContentValues();
        cv.put("MasterID",Var.GoodsID);
        cv.put("FieldName","main");
        cv.put("Pic",img);
        Var.db.insert("VarPic", null, cv);

    }
}
