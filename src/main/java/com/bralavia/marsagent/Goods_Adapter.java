/*
 * Shows a product list in a RecyclerView and lets the user set order quantities for each product,
 * either from an edit dialog or with plus and minus buttons. Each row is a string map. It is read
 * through DataGoods for display and edited in place in two lists: the full product list and the
 * order list. The Selector value says which list the row positions index. Every quantity change is
 * mirrored into the other list by matching "goodsid", can be refused when stock would go negative,
 * and then recomputes the order total shown in the Sum_Zak text view. Layouts, picture source and
 * permissions come from settings read through Var.dbHelper.
 */
package com.bralavia.marsagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each row map must hold a non-null "disablesale" value, because binding and the click handlers
 * call equals on it directly.
 */
public class Goods_Adapter extends RecyclerView.Adapter<Goods_Adapter.ViewHolder>{

    /**
     * LInflater is taken from the context in the constructor and used only to inflate the row
     * layouts.
     */
    private LayoutInflater LInflater;
    /**
     * list holds the rows that are displayed and counted by getItemCount. It is the list handed to
     * the quantity editors as their first (Data_G) list.
     */
    private List<Map<String, String>> list;
    /**
     * DataS holds the order rows. The quantity editors add, update and remove entries here, and
     * SumZakaz totals it.
     */
    private List<Map<String, String>> DataS;
    Context cnxt;
    /**
     * isdoc picks the mode. When true, a tap opens the quantity dialog and a long press opens the
     * product card. When false, a tap opens the card.
     */
    Boolean isdoc;
    TextView Sum_Zak;
    /**
     * Selector 0 means adapter positions index the first list (list). Any other value means they
     * index DataS, so the displayed list must line up with the list that Selector names.
     */
    Integer Selector;
    /**
     * notFoto is scratch state for one bind: it records whether a picture was found, and the
     * placeholder is drawn only when it stays true.
     */
    Boolean notFoto = true;
    /**
     * WhatPic 2 selects the picture layout. Any value above 1 also wires the plus and minus
     * buttons and the image view, and a value of exactly 1 in saldo mode adds the day, month and
     * end-balance fields.
     */
    int WhatPic = 1;

    public Goods_Adapter(Context context, TextView sum_zak, boolean isdocsaldo,
                         List<Map<String, String>> data, List<Map<String, String>> dataS,
                         Integer selector) {
        list = data;
        DataS = dataS;
        cnxt = context;
        isdoc = isdocsaldo;
        LInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // In saldo mode pictures are off, so WhatPic stays 1. Only document mode reads the
        // FOTO_GOODS setting.
        if (!isdoc) {
            WhatPic = 1;
        } else {
            // The setting is read once here, so a change to FOTO_GOODS takes effect only for
            // adapters created after it.
            WhatPic = Var.dbHelper.GetIvl("", "FOTO_GOODS");
        }
        Selector = selector;
        Sum_Zak = sum_zak;
    }

    /**
     * Chooses the row layout from the mode and WhatPic. The ViewHolder then looks up only the
     * views that layout is expected to have, using the same flags.
     */
    @Override
    public Goods_Adapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v ;
        // With WhatPic 2 both modes share main_goodslist_pic. Otherwise document mode uses
        // main_goodslist and saldo mode uses main_goodssaldo.
        if (isdoc) {
            if (WhatPic == 2) {
                v = LInflater.inflate(R.layout.main_goodslist_pic, viewGroup, false);
            } else {
                v = LInflater.inflate(R.layout.main_goodslist, viewGroup, false);
            }
        } else {
            if (WhatPic == 2) {
                v = LInflater.inflate(R.layout.main_goodslist_pic, viewGroup, false);
            } else {
                v = LInflater.inflate(R.layout.main_goodssaldo, viewGroup, false);
            }
        }
        return new ViewHolder(v);
    }

    /**
     * Fills a row from a fresh DataGoods snapshot and then attaches the listeners. The listeners
     * keep that snapshot and the bound position, so they act on the row as it was when bound.
     */
    @Override
    public void onBindViewHolder(final Goods_Adapter.ViewHolder holder, final int position) {
        // getData copies the map at this position. Later edits to the list are not seen by eData
        // until the row is bound again.
        final DataGoods eData = getData(position);
        // Document mode shows the ordered quantity (san_zak). Saldo mode can show the day, month
        // and end balances instead, but only in the non-picture layout where those views exist.
        if (isdoc) {
            holder.code.setText(eData.getCode());
            holder.title.setText(eData.getTitle());
            holder.measure.setText(eData.getMeasure());
            holder.price.setText(eData.getPrice());

            holder.saldo.setText(eData.getSaldo());
            holder.san_zak.setText(eData.getSanZak());

        } else {
            holder.code.setText(eData.getCode());
            holder.title.setText(eData.getTitle());
            holder.measure.setText(eData.getMeasure());
            holder.price.setText(eData.getPrice());

            holder.saldo.setText(eData.getSaldo());
            // san_day, san_month and saldoend are found by the ViewHolder only when WhatPic is 1,
            // so this guard avoids calling setText on null views.
            if (WhatPic == 1) {

                holder.san_day.setText(eData.getSanDay());
                holder.san_month.setText(eData.getSanMonth());
                holder.saldoend.setText(eData.getSaldoEnd());
            }
        }
        // Products marked "1" in disablesale are shown in green across all the main fields. Every
        // other product returns to black fields with a maroon title, which resets colours left
        // over on recycled views.
        if (eData.disablesale.equals("1")) {
            holder.title.setTextColor(cnxt.getResources().getColor(R.color.Green));
            holder.code.setTextColor(cnxt.getResources().getColor(R.color.Green));
            holder.measure.setTextColor(cnxt.getResources().getColor(R.color.Green));
            holder.price.setTextColor(cnxt.getResources().getColor(R.color.Green));
            holder.saldo.setTextColor(cnxt.getResources().getColor(R.color.Green));
        } else {
            if (WhatPic > 1 ) {
                holder.title.setTextColor(cnxt.getResources().getColor(R.color.Maroon));
            } else {
                holder.title.setTextColor(cnxt.getResources().getColor(R.color.Maroon));
            }
            holder.code.setTextColor(Color.BLACK);
            holder.measure.setTextColor(Color.BLACK);
            holder.price.setTextColor(Color.BLACK);
            holder.saldo.setTextColor(Color.BLACK);
        }

        // The plus and minus buttons exist only in layouts used when WhatPic is above 1, which
        // matches the condition under which the ViewHolder looks them up.
        if (WhatPic > 1 ) {
            holder.btn_plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Plus on a blocked product plays the default notification sound and shows a
                    // toast instead of changing the quantity.
                    if (eData.disablesale.equals("1")) {
                        Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(cnxt, notify);
                        r.play();
                        Toast toast = Toast.makeText(cnxt,
                                "Запрещено брать заказ на этот товар.", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        SetCountButton(holder, list, DataS, Selector, 1, position);
                    }
                }
            });
            holder.btn_minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Minus on a blocked product does nothing, with no sound or message.
                    if (!eData.disablesale.equals("1")) {
                        SetCountButton(holder, list, DataS, Selector, -1, position);
                    }
                }
            });
        }

        // The tap action depends on the mode: saldo mode opens the product card, and document mode
        // opens the quantity dialog unless the product is blocked.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The goods id is read from the live list at the bound position, not from the
                // eData snapshot.
                if (!isdoc) {
                    Map<String, String> datanum = new HashMap<String, String>();
                    datanum.putAll(list.get(position));
                    String goodsid = datanum.get("goodsid");
                    // The card is started through an implicit intent with a custom action string.
                    // The goods id is passed as the "goodsid" extra.
                    Intent intent = new Intent("android.intent.action.CardGoods");
                    intent.putExtra("goodsid", goodsid);
                    cnxt.startActivity(intent);
                } else {
                    // Blocked products get the same sound and toast as the plus button, so the
                    // dialog never opens for them.
                    if (eData.disablesale.equals("1")) {
                        Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(cnxt, notify);
                        r.play();
                        Toast toast = Toast.makeText(cnxt,
                                "Запрещено брать заказ на этот товар.", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        SetGoodsCount(holder, list, DataS, Selector, position);
                    }
                }
            }
        });

        // In document mode the card opens on a long press, because there a plain tap is used for
        // editing the quantity.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isdoc) {
                    Map<String, String> datanum = new HashMap<String, String>();
                    datanum.putAll(list.get(position));
                    String goodsid = datanum.get("goodsid");
                    Intent intent = new Intent("android.intent.action.CardGoods");
                    intent.putExtra("goodsid", goodsid);
                    cnxt.startActivity(intent);
                }
                // Returning false leaves the long press unconsumed for the view's own click
                // handling.
                return false;
            }
        });

        // Only picture layouts load an image. The source is either files or the VarPic table,
        // chosen by Var.PictureFromFile().
        if (WhatPic > 1 ) {
            // File lookup tries GOODS_<code>.jpg first and falls back to .png in the Pictures
            // folder under the main path. For example, code 1234 looks for GOODS_1234.jpg, then
            // GOODS_1234.png.
            if (Var.PictureFromFile()) {
                File PicFile = new File(Var.GetMainPath() + "/" + "Pictures/" + "GOODS_" + eData.getCode() + ".jpg");
                if (!PicFile.exists()) {
                    PicFile = new File(Var.GetMainPath() + "/" + "Pictures/" + "GOODS_" + eData.getCode() + ".png");
                }
                if (PicFile.exists()) {
                    holder.pic.setImageURI(Uri.fromFile(PicFile));
                    notFoto = false;
                } else {
                    notFoto = true;
                }
            } else {
                // The database path reads the Pic blob whose MasterID equals the goods id and
                // decodes it as a bitmap. Any exception during the query or decoding is treated as
                // no picture.
                try {
                    Cursor datas = Var.db.rawQuery("Select Pic"+
                            " from VarPic where MasterID=?",
                            new String[]{eData.getGoodsID()});
                    // moveToFirst runs before the count check. This is harmless on an empty
                    // result, because getBlob is reached only when the count is positive.
                    datas.moveToFirst();

                    if (datas.getCount()>0) {
                        byte[] outImage=datas.getBlob(0);
                        Bitmap bmp = BitmapFactory.decodeByteArray(outImage, 0, (outImage).length);
                        holder.pic.setImageBitmap(bmp);
                        notFoto = false;
                    } else {
                        notFoto = true;
                    }
                    datas.close();
                } catch (Exception  sq) {
                    notFoto = true;
                }
            }
            // With no picture, a 500 by 500 bitmap is drawn with the first character of the
            // product title. The title is fetched by goods id rather than taken from the row.
            if (notFoto) {
                // No picture: draw the first letter of the title as a placeholder
                int height,width;
                int mColor = Color.GRAY;

                height=500;
                width=500;
                Rect mTextBoundRect = new Rect();
                String mExampleString = Var.dbHelper.TitleByID(eData.getGoodsID());
                if (mExampleString.equals(""))
                    mExampleString = "";
                else {
                    // substring(0,1) needs a non-empty title, which the check above guarantees.
                    mExampleString = mExampleString.substring(0,1);
                }
                // The bitmap is handed to the ImageView before drawing; the canvas below draws
                // into that same bitmap object.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                holder.pic.setImageBitmap(bitmap);
                Paint paint = new Paint();

                paint.setColor(Color.DKGRAY);
                paint.setStrokeWidth(3);
                float mTextWidth,mTextHeight ;
                // The centre of the 500 pixel square, 250 by 250, is the anchor for centring the
                // letter.
                float x = width/2;
                float y = height/2;
                paint.setColor(mColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setTextSize(250);


                // The bounds height is used for vertical centring and measureText for horizontal
                // centring. Text size 250 fills about half the square.
                paint.getTextBounds(mExampleString, 0, mExampleString.length(), mTextBoundRect) ;
                mTextWidth = paint.measureText(mExampleString);
                mTextHeight = mTextBoundRect.height();
                Canvas canvas = new Canvas( bitmap );
                // drawText takes the baseline, so y is moved down by half the glyph height. For a
                // letter 140 wide and 180 high, the text starts at x 180 with baseline y 340.
                canvas.drawText(mExampleString, ( x - (mTextWidth/2) ), ( y + (mTextHeight/2) ), paint);
            }
        }
    }

    /**
     * The position is returned as the item id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * getData delegates to getItem, which builds a new DataGoods each time it is called.
     */
    DataGoods getData(int position) {
        return getItem(position);
    }

    /**
     * The row map is copied and its keys are mapped into DataGoods fields. A missing key becomes a
     * null field.
     */
    public DataGoods getItem(int position) {
        Map<String, String> datanum = new HashMap<String, String>();
        datanum.putAll(list.get(position));
        return new DataGoods(datanum.get("goodsid"), datanum.get("code"),
                datanum.get("title"),
                datanum.get("measure"),
                datanum.get("price"),
                datanum.get("saldo"),
                datanum.get("san_month"),
                datanum.get("san_day"),
                datanum.get("saldoend"),
                datanum.get("disablesale"),
                datanum.get("san_zak"));
    }

    /**
     * Looks up only the views that the inflated layout is expected to hold, using the same isdoc
     * and WhatPic tests as onCreateViewHolder. Fields that are not looked up stay null, and
     * onBindViewHolder guards its uses with the same tests.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public CardView cv;
        public TextView code;
        public TextView title;
        public TextView measure;
        public TextView price;
        public TextView saldo;
        public ImageView pic;
        public Button btn_plus;
        public Button btn_minus;
        public TextView san_month;
        public TextView san_day;
        public TextView saldoend;
        public TextView san_zak;
        public TextView t_san;

        public android.view.View mView;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            code = (TextView)itemView.findViewById(R.id.c_code);
            title = (TextView)itemView.findViewById(R.id.c_title);
            measure = (TextView)itemView.findViewById(R.id.c_measure);
            price = (TextView)itemView.findViewById(R.id.c_price);
            saldo = (TextView)itemView.findViewById(R.id.c_saldo);
            // The buttons and the image view are expected only in layouts chosen when WhatPic is
            // above 1.
            if (WhatPic > 1 ) {
                btn_plus = (Button) itemView.findViewById(R.id.btn_plus);
                btn_minus = (Button) itemView.findViewById(R.id.btn_minus);
            }
            // san_zak exists only in document layouts. The day, month and end-balance views exist
            // only in the saldo layout without pictures.
            if (isdoc) {
                san_zak = (TextView)itemView.findViewById(R.id.c_san);
            } else {
                if (WhatPic == 1) {
                    san_month = (TextView) itemView.findViewById(R.id.c_san_month);
                    san_day = (TextView) itemView.findViewById(R.id.c_san_day);
                    saldoend = (TextView) itemView.findViewById(R.id.c_saldoend);
                }
            }
            if (WhatPic > 1 ) {
                pic = (ImageView)itemView.findViewById(R.id.c_pic);
            }
        }
    }

    /**
     * An immutable snapshot of one row's string values, built by getItem. The getters return the
     * stored strings as they are, including null for absent keys.
     */
    public class DataGoods{

        private String goodsid;
        private String code;
        private String title;
        private String measure;
        private String price;
        private String saldo;
        private String san_month;
        private String san_day;
        private String saldoend;
        private String disablesale;
        private String san_zak;

        public DataGoods(String _goodsid, String _code, String _title,
                         String _measure, String _price, String _saldo,
                         String _san_month, String _san_day, String _saldoend ,
                         String _disablesale, String _san_zak) {
            goodsid = _goodsid;
            code = _code;
            title = _title;
            measure = _measure;
            price = _price;
            saldo = _saldo;
            san_month = _san_month;
            san_day = _san_day;
            saldoend = _saldoend;
            disablesale = _disablesale;
            san_zak = _san_zak;
        }

        public String getGoodsID() {
            return goodsid;
        }

        public String getCode() {
            return code;
        }

        public String getTitle() {
            return title;
        }

        public String getMeasure() {
            return measure;
        }

        public String getPrice() {
            return price;
        }

        public String getSaldo() {
            return saldo;
        }

        public String getSanMonth() {
            return san_month;
        }

        public String getSanDay() {
            return san_day;
        }

        public String getSaldoEnd() {
            return saldoend;
        }

        public String getDisablesale() {
            return disablesale;
        }

        public String getSanZak() {
            return san_zak;
        }
    }

    /**
     * Opens a modal dialog for editing one product's quantity and, when allowed, its price and
     * percent. On save it validates stock, writes the values into both lists and recomputes the
     * total. The row comes from Data_G when Selector is 0 and from Data_S otherwise, at the given
     * position.
     */
    public void SetGoodsCount(final ViewHolder holder, final List<Map<String, String>> Data_G,
                              final List<Map<String, String>> Data_S,
                              final Integer Selector, final Integer position) {
        Map<String, String> datanumL = new HashMap<String, String>();
        // The initial values come from the row in the list that Selector names. The matching row
        // in the other list is synchronised on save by goods id.
        if (Selector.equals(0)) {

            datanumL.putAll(Data_G.get(position));
        } else {
            datanumL.putAll(Data_S.get(position));
        }
        final List<Map<String, String>> dataT = new ArrayList<Map<String, String>>();
        final String titleGoods = datanumL.get("title");
        final String GoodsIDSaldo = datanumL.get("goodsid");
        Map<String, String> datanum = new HashMap<String, String>();
        // The Price field appears only with the TORGAGENTPRICECHANGE permission, and the percent
        // field only with TORGAGENTSETPRC. The quantity field is always last, so the list has one
        // to three rows.
        if (Var.dbHelper.GetLvl(Var.VarID(),"TORGAGENTPRICECHANGE")) {
            datanum = new HashMap<String, String>();
            datanum.put("Type", "1");
            datanum.put("Fieldname", "Price");
            datanum.put("Title", "Цена");
            datanum.put("Value", datanumL.get("price"));
            dataT.add(datanum);
        }

        // The percent row starts from the row's "prc" value, which may be null for products that
        // have never been edited.
        if (Var.dbHelper.GetLvl(Var.VarID(),"TORGAGENTSETPRC")) {
            datanum = new HashMap<String, String>();
            datanum.put("Type", "1");
            datanum.put("Fieldname", "Prc");
            datanum.put("Title", "Процент");
            datanum.put("Value", datanumL.get("prc"));
            dataT.add(datanum);
        }

        // Each dialog row is a map of Type, Fieldname, Title and Value. EnterAdapter renders these
        // maps, and the save handler matches fields by Fieldname.
        datanum = new HashMap<String, String>();
        datanum.put("Type", "1");
        datanum.put("Fieldname", "CountAction");
        datanum.put("Title", "Количество");
        datanum.put("Value", datanumL.get("san_zak"));
        dataT.add(datanum);

        // The dialog body is a ListView of editable rows. Values are read back from its child
        // views, not from dataT.
        final View dlglist = LayoutInflater.from(cnxt).inflate(R.layout.dlg_list, null);
        final ListView mListG = (ListView) dlglist.findViewById(R.id.list);
        final AlertDialog.Builder builder = new AlertDialog.Builder(cnxt);
        // The dialog cannot be dismissed by back or outside taps. Cancel simply closes it without
        // changing anything.
        builder.setTitle(titleGoods).setCancelable(false);
        builder.setView(dlglist);
        builder.setNegativeButton("Отмена", null);
        // The save handler reads the edited texts, normalises them to parseable numbers, refuses
        // the order if stock would go negative, and then updates the current row, mirrors the
        // change into the other list and refreshes the total.
        builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Fields left out by permission stay as empty strings and are normalised to "0"
                // below.
                final Integer k = dataT.size();
                String price = "", prc = "", countAction = "";
                Map<String, String> datanum = new HashMap<String, String>();
                for (Integer i = 0; i < k; i++) {
                    // The same map is refilled on each pass. Every row has the same four keys, so
                    // each putAll fully replaces the previous row's values.
                    datanum.putAll(dataT.get(i));
                    String fieldName = datanum.get("Fieldname");
                    // The EditText is found through getViewByPosition, which returns the on-screen
                    // row or a new one from the adapter.
                    final EditText editText = (EditText) getViewByPosition(i, mListG).findViewById(R.id.value);
                    if (fieldName.equals("Prc")) {
                        prc = editText.getText().toString();
                    }
                    if (fieldName.equals("Price")) {
                        price = editText.getText().toString();
                    }
                    if (fieldName.equals("CountAction")) {
                        countAction = editText.getText().toString();
                    }
                }
                // An empty entry, a lone sign or separator, or a sign and a separator becomes "0"
                // so it parses. Otherwise a comma decimal separator becomes a dot, e.g. "2,5"
                // becomes "2.5".
                if (price.equals("")) {
                    price = "0";
                }else if (price.equals("+")){
                    price = "0";
                }else if (price.equals("-")){
                    price = "0";
                }else if (price.equals(".")) {
                    price = "0";
                }else if (price.equals(",")){
                    price = "0";
                }else if (price.matches("[+-][.,]")){
                    price = "0";
                }else{
                    price = price.replace(",",".");
                }
                if (prc.equals("")) {
                    prc = "0";
                }else if (prc.equals("+")){
                    prc = "0";
                }else if (prc.equals("-")){
                    prc = "0";
                }else if (prc.equals(".")) {
                    prc = "0";
                }else if (prc.equals(",")){
                    prc = "0";
                }else if (prc.matches("[+-][.,]")){
                    prc = "0";
                }else{
                    prc = prc.replace(",",".");
                }
                if (countAction.equals("")) {
                    countAction = "0";
                }else if (countAction.equals("+")){
                    countAction = "0";
                }else if (countAction.equals("-")){
                    countAction = "0";
                }else if (countAction.equals(".")) {
                    countAction = "0";
                }else if (countAction.equals(",")){
                    countAction = "0";
                }else if (countAction.matches("[+-][.,]")){
                    countAction = "0";
                }else{
                    countAction = countAction.replace(",",".");
                }
                // The quantity parses as a float, so fractional amounts such as 2.5 are allowed.
                Float san = Float.parseFloat(countAction);
                // A MOBILESALDO setting below 2 turns on the stock check.
                boolean ck = (Var.dbHelper.GetIvl(Var.VarID(),"MOBILESALDO") < 2);
                // The single & evaluates both sides, so GetRealSaldo is queried even when the
                // check is off. For example, a stock of 3 and an order of 5 gives -2, and the
                // order is refused.
                if ((ck &
                        (Var.dbHelper.GetRealSaldo(GoodsIDSaldo) - san < 0 ))) {
                    Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(cnxt, notify);
                    r.play();
                    Toast toast = Toast.makeText(cnxt,
                            "Заказ не возможен, нет остатка", Toast.LENGTH_SHORT);
                    toast.show();
                } else {

                    Integer y;
                    Integer t;
                    // Selector 0: the edited row is in Data_G. It is updated first, then the order
                    // list is searched for the same goods id.
                    if (Selector.equals(0)) {
                        Map<String, String> datapos = new HashMap<String, String>();
                        datapos.putAll(Data_G.get(position));
                        final String goodsID = datapos.get("goodsid");

                        if (Var.dbHelper.GetLvl(Var.VarID(),"TORGAGENTPRICECHANGE")) {
                            datapos.put("price",price);
                            holder.price.setText(price);
                        }
                        datapos.put("prc",prc);
                        datapos.put("san_zak",countAction);
                        Data_G.set(position, datapos);
                        holder.san_zak.setText(countAction);

                        // A matching order row is removed when the quantity is zero; otherwise its
                        // price, percent and quantity are overwritten. The loop stops at the first
                        // match.
                        t =Data_S.size();
                        Map<String, String> datanumS = new HashMap<String, String>();
                        String goodsIDs;
                        Boolean notfind = false;
                        for (y=0;y < t; y++) {
                            datanumS.putAll(Data_S.get(y));
                            goodsIDs = datanumS.get("goodsid");
                            // The stored price is copied from datapos, so it is the new price only
                            // when price changes are permitted and otherwise the existing one.
                            if (goodsID.equals(goodsIDs)) {
                                if (san == 0) {
                                    Data_S.remove((int) y);
                                } else {
                                    datanumS.put("price",datapos.get("price"));
                                    datanumS.put("prc",prc);
                                    datanumS.put("san_zak",countAction);
                                    Data_S.set(y,datanumS);
                                }
                                notfind = true;
                                break;
                            }
                        }
                        // When no order row matches, a new one is appended with the identifying,
                        // price and quantity fields copied from the updated goods row.
                        if (notfind.equals(false)) {
                            datanumS = new HashMap<String, String>();
                            datanumS.put("goodsid",datapos.get("goodsid"));
                            datanumS.put("code",datapos.get("code"));
                            datanumS.put("title",datapos.get("title"));
                            datanumS.put("price",datapos.get("price"));
                            datanumS.put("measure",datapos.get("measure"));
                            datanumS.put("prc",datapos.get("prc"));
                            datanumS.put("san_zak",datapos.get("san_zak"));
                            datanumS.put("disablesale",datapos.get("disablesale"));
                            Data_S.add(datanumS);
                        }
                    } else {
                        // Otherwise the edited row is in Data_S. It is removed on a zero quantity
                        // or updated, and then the first Data_G row with the same goods id gets
                        // the new price, quantity and percent.
                        Map<String, String> datapos = new HashMap<String, String>();
                        datapos.putAll(Data_S.get(position));
                        final String goodsIDs = datapos.get("goodsid");
                        if (Var.dbHelper.GetLvl(Var.VarID(),"TORGAGENTPRICECHANGE")) {
                            datapos.put("price",price);
                            holder.price.setText(price);
                        }
                        // Removing by position shifts later order rows down. The adapter is not
                        // notified here.
                        if (san == 0) {
                            Data_S.remove((int) position);
                        } else {
                            datapos.put("san_zak",countAction);
                            datapos.put("prc",prc);
                            Data_S.set(position,datapos);
                            holder.san_zak.setText(countAction);
                        }
                        holder.san_zak.setText(countAction);
                        t = Data_G.size();
                        Map<String, String> datanumS = new HashMap<String, String>();
                        for (y=0;y < t; y++) {
                            datanumS.putAll(Data_G.get(y));
                            String goodsID = datanumS.get("goodsid");
                            if (goodsIDs.equals(goodsID)) {
                                datanumS.put("price",datapos.get("price"));
                                datanumS.put("san_zak",countAction);
                                datanumS.put("prc",prc);
                                Data_G.set(y,datanumS);
                                break;
                            }
                        }
                    }
                    // The total is recomputed from the order list after either branch.
                    SumZakaz(Data_S);
                }
            }
        });

        // The adapter is attached before the dialog is shown, so the edit rows exist when the
        // window appears.
        EnterAdapter eAdapter = new EnterAdapter(cnxt, dataT);

        mListG.setAdapter(eAdapter);
        // create() builds the dialog without showing it, so the posted runnable can adjust the
        // window before the user sees it.
        final AlertDialog dlggoods = builder.create();

        // Let the dialog's edit fields receive focus and show the soft keyboard
        mListG.post(new Runnable() {


            public void run() {
                dlggoods.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        });

        dlggoods.show();
        // getButton returns the dialog buttons only after show(), so the red button colouring must
        // follow the show call.
        final Button positive_button = dlggoods.getButton(DialogInterface.BUTTON_POSITIVE);

        final Button negative_button = dlggoods.getButton(DialogInterface.BUTTON_NEGATIVE);
        positive_button.setTextColor(cnxt.getResources().getColor(android.R.color.holo_red_dark));
        negative_button.setTextColor(cnxt.getResources().getColor(android.R.color.holo_red_dark));
    }

    /**
     * Changes one product's order quantity by a step from the plus or minus buttons, checks stock
     * on increments, mirrors the result into the other list and refreshes the total. San is the
     * step: values below 1 are added and the result is clamped at zero, and any larger value adds
     * exactly 1.
     */
    public void SetCountButton(final ViewHolder holder, final List<Map<String, String>> Data_G,
                               final List<Map<String, String>> Data_S,
                               final Integer Selector,final Integer San,
                               final Integer position) {

        Map<String, String> datanum = new HashMap<String, String>();
        if (Selector.equals(0)) {
            datanum.putAll(Data_G.get(position));
        } else {
            datanum.putAll(Data_S.get(position));
        }
        final String GoodsID = datanum.get("goodsid");
        Float CountGoods;
        // The row must hold a non-null "san_zak". An empty value counts as 0, and a comma decimal
        // is accepted, so "2,5" reads as 2.5.
        if (datanum.get("san_zak").equals("")) {
            CountGoods = (float)0;
        } else {
            CountGoods = Float.valueOf(datanum.get("san_zak").replace(",", "."));
        }
        // Decrement example: 0.5 with San -1 gives -0.5, which is clamped to 0. Increment example:
        // 2.5 becomes 3.5.
        if (San < 1 ) {
            CountGoods = CountGoods + San;
            if (CountGoods < 0) {
                CountGoods = (float) 0;
            }
        } else {
            CountGoods = CountGoods + 1;
        }
        // Only increments are checked against stock, and only when MOBILESALDO is below 2. A
        // decrease is always accepted.
        boolean ck = (San > 0);
        ck = ck & (Var.dbHelper.GetIvl(Var.VarID(),"MOBILESALDO") < 2);
        ck = ck & (Var.dbHelper.GetRealSaldo(GoodsID) - CountGoods < 0);
        // ck true means the order is refused. In that case neither list is changed, but the total
        // is still recomputed below.
        if (!ck) {
            Integer y,t;
            // The new count is stored as a formatted string both in the row and on screen. The
            // whole goods row map is then written into the order list.
            if (Selector.equals(0)) {
                datanum.put("san_zak",Var.mFormat("######.###",CountGoods));
                holder.san_zak.setText(Var.mFormat("######.###",CountGoods));
                Data_G.set(position,datanum);
                t =Data_S.size();
                Map<String, String> datanumS = new HashMap<String, String>();
                String goodsIDs;
                Boolean notfind = false;
                for (y=0;y < t; y++) {
                    datanumS.putAll(Data_S.get(y));
                    goodsIDs = datanumS.get("goodsid");
                    // The matching order row is replaced by the goods row map and then removed if
                    // the count has dropped to zero.
                    if (GoodsID.equals(goodsIDs)) {
                        Data_S.set(y,datanum);
                        if (CountGoods <= 0) {
                            Data_S.remove((int) y);
                        }
                        notfind = true;
                        break;
                    }

                }
                // When no order row matches, the goods row itself is appended to the order list.
                if (notfind.equals(false))
                    Data_S.add(datanum);
            } else {
                // In the order-list branch only the quantity is synchronised back. The first
                // Data_G row with the same goods id gets the new san_zak.
                datanum.put("san_zak",Var.mFormat("######.###",CountGoods));
                holder.san_zak.setText(Var.mFormat("######.###",CountGoods));
                Data_S.set(position,datanum);
                t = Data_G.size();
                Map<String, String> datanumG = new HashMap<String, String>();

                // The scratch map is refilled from each goods row before comparing, so the write
                // happens only at the first matching id.
                for (y=0;y < t; y++) {
                    datanumG.putAll(Data_G.get(y));
                    datanumG.put("san_zak",Var.mFormat("######.###",CountGoods));
                    final String goodsIDg = datanumG.get("goodsid");
                    if (GoodsID.equals(goodsIDg)) {
                        Data_G.set(y,datanumG);
                        break;
                    }
                }
            }
        } else {
            Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(cnxt, notify);
            r.play();
            Toast toast = Toast.makeText(cnxt,
                    "Заказ не возможен, нет остатка", Toast.LENGTH_SHORT);
            toast.show();
        }
        // Runs whether the change was accepted or refused, so the total always reflects the
        // current order list.
        SumZakaz(Data_S);
    }

    /**
     * Returns the row view for a ListView position. Visible positions map to child views by
     * offset. For example, with the first visible row at 2 and 3 children, positions 2 to 4 are on
     * screen and position 3 is child 1.
     */
    public View getViewByPosition(int pos, ListView lv) {
        final int firstListItemPosition = lv.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            // An off-screen position gets a new view built by the adapter with no recycled view.
            // Its contents come from the adapter's data, not from text typed on screen.
            return lv.getAdapter().getView(pos, null, lv);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return lv.getChildAt(childIndex);
        }
    }

    /**
     * Totals the order list as the sum of (price minus price times percent over 100) times
     * quantity. Only rows with a positive quantity count, and the result is written to Sum_Zak.
     */
    public void SumZakaz (List<Map<String, String>> DataS) {
        Float pul = 0.00000000F;
        Integer y, t;
        String san, price, prc;
        t =DataS.size();
        Map<String, String> datanumS = new HashMap<String, String>();
        // The same map is reused for every order row, with putAll replacing the keys each row has.
        for (y=0;y < t; y++) {
            datanumS.putAll(DataS.get(y));
            // Zero and negative quantities are skipped, so removed or zeroed items add nothing.
            if (Var.StrToFloat(datanumS.get("san_zak"))>0) {
                price = datanumS.get("price");
                price = price.replace(",",".");
                san = datanumS.get("san_zak");
                prc = datanumS.get("prc");
                // A null or empty percent value is read as 0, meaning no discount.
                if (prc == null)
                    prc = "0";
                if (prc.equals(""))
                    prc = "0";
                // Example: price "100,00" becomes 100, percent 10 gives a discounted price of 90,
                // and a quantity of 2 adds 180 to the total.
                pul = (pul +
                        ((Var.StrToFloat(price) -
                                Var.StrToFloat(price) *
                                        Var.StrToFloat(prc)/100)*
                                Var.StrToFloat(san)));
            }
        }
        // The total is shown with two decimal places and at least one integer digit, so an empty
        // order shows 0.00.
        Sum_Zak.setText(Var.mFormat("########0.00", pul));
    }

}
