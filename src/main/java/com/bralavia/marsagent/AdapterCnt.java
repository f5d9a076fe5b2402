/*
 * Binds a list of string maps to list rows, each row showing a record's code, title, adress,
 * telefon, date and dolg plus two optional strips of fifteen day cells. For each position, getView
 * builds a DataCnt through getData and getItem, then either inflates a new row or reuses one, and
 * fills its texts and colors. A ViewHolder stored in the row's tag caches the child views. One
 * calendar walks forward through both strips: the first covers the fourteen days before today plus
 * today, and the second covers today plus the fourteen days after. Each day cell shows the day of
 * the month and turns red unless its stored value is exactly "0".
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterCnt extends BaseAdapter {

	/**
	 * Holds the caller's list by reference; the shown code only reads it through size and get, so
	 * changes the caller makes are seen on the next getCount or getView call.
	 */
	private List<Map<String, String>> list;
	Context cnxt;
	/**
	 * Boxed copies of the constructor's flags, unboxed in getView. Strip visibility is applied
	 * only when a row is inflated, while the checks that fill the strips run on every bind.
	 */
	Boolean showZakaz, showGrafic, isCheckbox;
	private LayoutInflater LInflater;

	public AdapterCnt(Context context, List<Map<String, String>> data,
			boolean showzakaz, boolean showgrafic) {
		this.list = data;
		this.cnxt = context;
		this.showZakaz = showzakaz;
		this.showGrafic = showgrafic;
		// The inflater comes from the context's system service and is used only in getView to
		// build new rows.
		LInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Positions map one-to-one onto list entries, so the count is simply the list size.
		return list.size();
	}

	@Override
	public DataCnt getItem(int position) {
		// The entry is copied into a fresh HashMap, and the DataCnt is built from that copy. A key
		// missing from the entry reads as null here.
		Map<String, String> datanum = new HashMap<String, String>();
		datanum.putAll(list.get(position));
		// The argument order must match the DataCnt constructor exactly: rowguid, code, title,
		// adress, telefon, date, dolg, day_1 to day_15, then gra_1 to gra_15, which is 37 strings
		// in all. All parameters are Strings, so a swapped pair would still compile but show the
		// wrong data.
		DataCnt d = new DataCnt(datanum.get("rowguid"), datanum.get("code"),
				datanum.get("title"), datanum.get("adress"),
				datanum.get("telefon"), datanum.get("date"),
				datanum.get("dolg"), datanum.get("day_1"), datanum.get("day_2"),
				datanum.get("day_3"), datanum.get("day_4"),
				datanum.get("day_5"), datanum.get("day_6"),
				datanum.get("day_7"), datanum.get("day_8"),
				datanum.get("day_9"), datanum.get("day_10"),
				datanum.get("day_11"), datanum.get("day_12"),
				datanum.get("day_13"), datanum.get("day_14"),
				datanum.get("day_15"),

				datanum.get("gra_1"), datanum.get("gra_2"),
				datanum.get("gra_3"), datanum.get("gra_4"),
				datanum.get("gra_5"), datanum.get("gra_6"),
				datanum.get("gra_7"), datanum.get("gra_8"),
				datanum.get("gra_9"), datanum.get("gra_10"),
				datanum.get("gra_11"), datanum.get("gra_12"),
				datanum.get("gra_13"), datanum.get("gra_14"),
				datanum.get("gra_15"));
		return d;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it names the slot in the list, not the record; rowguid
		// plays no part here.
		return position;
	}

	/**
	 * Delegates to getItem, so every bind in getView works on a newly built DataCnt rather than a
	 * cached one.
	 */
	DataCnt getData(int position) {
		return getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The list view passes a recycled row here, or null when a new one is needed.
		View v = convertView;
		// ссылка на класс оболочки
		final ViewHolder holder;
		// The DataCnt is built before the view so both branches below fill from the same snapshot.
		final DataCnt eData = getData(position);

		// заполнение
		if (v == null) {
			holder = new ViewHolder();
			// Passing the parent with attachToRoot false lets the root take its layout params from
			// the parent without being added to it, which an adapter row requires.
			v = LInflater.inflate(R.layout.itemcnt, parent, false);

			holder.zakaz = (LinearLayout) v.findViewById(R.id.zakaz);
			holder.grafic = (LinearLayout) v.findViewById(R.id.grafic);

			// A shown strip gets full width and wraps its content. A hidden strip is made
			// INVISIBLE and given zero height, because INVISIBLE alone would still reserve its
			// space. Either way the new params replace the ones from the layout file.
			if (showZakaz) {
				holder.zakaz.setVisibility(View.VISIBLE);
				holder.zakaz.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				holder.zakaz.setVisibility(View.INVISIBLE);
				holder.zakaz.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
			}

			// Same show or collapse rule as above, applied to the second strip.
			if (showGrafic) {
				holder.grafic.setVisibility(View.VISIBLE);
				holder.grafic.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				holder.grafic.setVisibility(View.INVISIBLE);
				holder.grafic.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0));
			}

			// Every child is looked up once per inflated row; the reuse branch takes them from the
			// holder instead of searching the tree again.
			holder.code = (TextView) v.findViewById(R.id.code);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.adress = (TextView) v.findViewById(R.id.adress);
			holder.telefon = (TextView) v.findViewById(R.id.telefon);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.dolg = (TextView) v.findViewById(R.id.dolg);

			holder.day_1 = (TextView) v.findViewById(R.id.day_1);
			holder.day_2 = (TextView) v.findViewById(R.id.day_2);
			holder.day_3 = (TextView) v.findViewById(R.id.day_3);
			holder.day_4 = (TextView) v.findViewById(R.id.day_4);
			holder.day_5 = (TextView) v.findViewById(R.id.day_5);
			holder.day_6 = (TextView) v.findViewById(R.id.day_6);
			holder.day_7 = (TextView) v.findViewById(R.id.day_7);
			holder.day_8 = (TextView) v.findViewById(R.id.day_8);
			holder.day_9 = (TextView) v.findViewById(R.id.day_9);
			holder.day_10 = (TextView) v.findViewById(R.id.day_10);
			holder.day_11 = (TextView) v.findViewById(R.id.day_11);
			holder.day_12 = (TextView) v.findViewById(R.id.day_12);
			holder.day_13 = (TextView) v.findViewById(R.id.day_13);
			holder.day_14 = (TextView) v.findViewById(R.id.day_14);
			holder.day_15 = (TextView) v.findViewById(R.id.day_15);

			holder.gra_1 = (TextView) v.findViewById(R.id.gra_1);
			holder.gra_2 = (TextView) v.findViewById(R.id.gra_2);
			holder.gra_3 = (TextView) v.findViewById(R.id.gra_3);
			holder.gra_4 = (TextView) v.findViewById(R.id.gra_4);
			holder.gra_5 = (TextView) v.findViewById(R.id.gra_5);
			holder.gra_6 = (TextView) v.findViewById(R.id.gra_6);
			holder.gra_7 = (TextView) v.findViewById(R.id.gra_7);
			holder.gra_8 = (TextView) v.findViewById(R.id.gra_8);
			holder.gra_9 = (TextView) v.findViewById(R.id.gra_9);
			holder.gra_10 = (TextView) v.findViewById(R.id.gra_10);
			holder.gra_11 = (TextView) v.findViewById(R.id.gra_11);
			holder.gra_12 = (TextView) v.findViewById(R.id.gra_12);
			holder.gra_13 = (TextView) v.findViewById(R.id.gra_13);
			holder.gra_14 = (TextView) v.findViewById(R.id.gra_14);
			holder.gra_15 = (TextView) v.findViewById(R.id.gra_15);

		} else {
			// A recycled row's holder was stored by setTag at the end of an earlier call, and its
			// strip visibility stays as it was set at inflation.
			holder = (ViewHolder) v.getTag();
		}

		holder.code.setText(eData.getCode());
		holder.title.setText(eData.getTitle());
		holder.adress.setText(eData.getAdress());
		holder.telefon.setText(eData.getTelefon());
		// Both branches set text so a recycled row never keeps the previous record's label. The
		// value must not be null, since equals is called on it.
		if (!eData.getDate().equals("")) {
			holder.date.setText("Дата заказа " + eData.getDate());
		} else {
			holder.date.setText("");
		}
		// Same rule as the date: a non-empty value gets its label prefix, an empty one clears the
		// view, and a null value throws.
		if (!eData.getDolg().equals("")) {
			holder.dolg.setText("Долг " + eData.getDolg());
		} else {
			holder.dolg.setText("");
		}

		// One calendar instance at the current moment is shared by both strips, so the order of
		// the add calls below decides which day each cell shows.
		Calendar cal = GregorianCalendar.getInstance();

		if (showZakaz) {

			// Steps back fourteen days; adding to DAY_OF_YEAR carries across month and year ends.
			// For example, on the 5th of a month that follows a 31-day month, day_1 shows 22 (5 -
			// 14 + 31).
			cal.add(Calendar.DAY_OF_YEAR, -14);
			holder.day_1.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			// Any value other than exactly "0", including an empty string, paints the cell Red;
			// "0" paints it ForestGreen. A null value throws.
			if (!eData.getDay_1().equals("0")) {
				holder.day_1.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_1.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			// Each following cell is one day later than the previous, so fourteen single steps
			// bring the calendar back to today by day_15.
			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_2.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_2().equals("0")) {
				holder.day_2.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_2.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_3.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_3().equals("0")) {
				holder.day_3.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_3.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_4.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_4().equals("0")) {
				holder.day_4.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_4.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_5.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_5().equals("0")) {
				holder.day_5.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_5.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_6.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_6().equals("0")) {
				holder.day_6.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_6.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_7.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_7().equals("0")) {
				holder.day_7.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_7.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_8.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_8().equals("0")) {
				holder.day_8.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_8.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_9.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_9().equals("0")) {
				holder.day_9.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_9.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_10.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_10().equals("0")) {
				holder.day_10.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_10.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_11.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_11().equals("0")) {
				holder.day_11.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_11.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_12.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_12().equals("0")) {
				holder.day_12.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_12.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_13.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_13().equals("0")) {
				holder.day_13.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_13.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.day_14.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_14().equals("0")) {
				holder.day_14.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_14.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			// This last cell of the first strip is today, which leaves the calendar exactly where
			// it started.
			holder.day_15.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getDay_15().equals("0")) {
				holder.day_15.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.day_15.setTextColor(cnxt.getResources().getColor(
						R.color.ForestGreen));
			}

		}

		// gra_1 reads the calendar without stepping, so it shows today whether or not the first
		// strip ran. That strip either ended on today or never moved the calendar. gra_15 is today
		// plus fourteen: on the 20th of a 30-day month it shows 4.
		if (showGrafic) {

			holder.gra_1.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			// Same test as the first strip, but a "0" value is shown in DodgerBlue instead of
			// ForestGreen.
			if (!eData.getGra_1().equals("0")) {
				holder.gra_1.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_1.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			// Each step moves one day forward from the previous cell; these steps build on gra_1's
			// today.
			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_2.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_2().equals("0")) {
				holder.gra_2.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_2.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_3.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_3().equals("0")) {
				holder.gra_3.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_3.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_4.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_4().equals("0")) {
				holder.gra_4.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_4.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_5.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_5().equals("0")) {
				holder.gra_5.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_5.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_6.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_6().equals("0")) {
				holder.gra_6.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_6.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_7.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_7().equals("0")) {
				holder.gra_7.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_7.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_8.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_8().equals("0")) {
				holder.gra_8.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_8.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_9.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_9().equals("0")) {
				holder.gra_9.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_9.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_10.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_10().equals("0")) {
				holder.gra_10.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_10.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_11.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_11().equals("0")) {
				holder.gra_11.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_11.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_12.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_12().equals("0")) {
				holder.gra_12.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_12.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_13.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_13().equals("0")) {
				holder.gra_13.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_13.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			holder.gra_14.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_14().equals("0")) {
				holder.gra_14.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_14.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			// The last cell lands fourteen days after today; the calendar is local to this call,
			// so nothing carries over to the next row.
			holder.gra_15.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			if (!eData.getGra_15().equals("0")) {
				holder.gra_15.setTextColor(cnxt.getResources().getColor(
						R.color.Red));
			} else {
				holder.gra_15.setTextColor(cnxt.getResources().getColor(
						R.color.DodgerBlue));
			}

		}

		// The tag is set on every call, including on reuse where it is the same holder, so the
		// reuse branch can find it the next time this row is recycled.
		v.setTag(holder);
		return v;
	}

	/**
	 * Caches a row's child views so lookups happen once per inflated row. Being static, it keeps
	 * no reference to the adapter.
	 */
	private static class ViewHolder {
		private LinearLayout zakaz, grafic;
		private TextView code, title, adress, telefon, date, dolg, day_1,
				day_2, day_3, day_4, day_5, day_6, day_7, day_8, day_9,
				day_10, day_11, day_12, day_13, day_14, day_15, gra_1, gra_2,
				gra_3, gra_4, gra_5, gra_6, gra_7, gra_8, gra_9, gra_10,
				gra_11, gra_12, gra_13, gra_14, gra_15;
	}

	/**
	 * A non-static inner class, so each instance holds a reference to its adapter and can only be
	 * created through one. Its fields are private and set only in the constructor with no setters,
	 * so a DataCnt does not change after it is built.
	 */
	public class DataCnt {
		private String rowguid, code, title, adress, telefon, date, dolg, day_1,
				day_2, day_3, day_4, day_5, day_6, day_7, day_8, day_9,
				day_10, day_11, day_12, day_13, day_14, day_15, gra_1, gra_2,
				gra_3, gra_4, gra_5, gra_6, gra_7, gra_8, gra_9, gra_10,
				gra_11, gra_12, gra_13, gra_14, gra_15;

		/**
		 * Parameters follow the field order, and getItem passes map values in this same sequence;
		 * keep both in step when adding or removing a field.
		 */
		public DataCnt(String _rowguid, String _code, String _title,
				String _adress, String _telefon, String _date, String _dolg,
				String _day_1, String _day_2, String _day_3, String _day_4,
				String _day_5, String _day_6, String _day_7, String _day_8,
				String _day_9, String _day_10, String _day_11, String _day_12,
				String _day_13, String _day_14, String _day_15, String _gra_1,
				String _gra_2, String _gra_3, String _gra_4, String _gra_5,
				String _gra_6, String _gra_7, String _gra_8, String _gra_9,
				String _gra_10, String _gra_11, String _gra_12, String _gra_13,
				String _gra_14, String _gra_15) {
			rowguid = _rowguid;
			code = _code;
			title = _title;
			adress = _adress;
			telefon = _telefon;
			date = _date;
			dolg = _dolg;
			day_1 = _day_1;
			day_2 = _day_2;
			day_3 = _day_3;
			day_4 = _day_4;
			day_5 = _day_5;
			day_6 = _day_6;
			day_7 = _day_7;
			day_8 = _day_8;
			day_9 = _day_9;
			day_10 = _day_10;
			day_11 = _day_11;
			day_12 = _day_12;
			day_13 = _day_13;
			day_14 = _day_14;
			day_15 = _day_15;

			gra_1 = _gra_1;
			gra_2 = _gra_2;
			gra_3 = _gra_3;
			gra_4 = _gra_4;
			gra_5 = _gra_5;
			gra_6 = _gra_6;
			gra_7 = _gra_7;
			gra_8 = _gra_8;
			gra_9 = _gra_9;
			gra_10 = _gra_10;
			gra_11 = _gra_11;
			gra_12 = _gra_12;
			gra_13 = _gra_13;
			gra_14 = _gra_14;
			gra_15 = _gra_15;
		}

		public String getRowguid() {
			return rowguid;
		}

		public String getCode() {
			return code;
		}

		public String getTitle() {
			return title;
		}

		public String getAdress() {
			return adress;
		}

		public String getTelefon() {
			return telefon;
		}

		/**
		 * getView calls equals on this value, so a null here throws while the row is being bound.
		 */
		public String getDate() {
			return date;
		}

		/**
		 * Read on every bind like the date, with the same non-null requirement.
		 */
		public String getDolg() {
			return dolg;
		}

		/**
		 * The day getters are read only when showZakaz is set, and each result is compared with
		 * "0" to choose the cell color.
		 */
		public String getDay_1() {
			return day_1;
		}

		public String getDay_2() {
			return day_2;
		}

		public String getDay_3() {
			return day_3;
		}

		public String getDay_4() {
			return day_4;
		}

		public String getDay_5() {
			return day_5;
		}

		public String getDay_6() {
			return day_6;
		}

		public String getDay_7() {
			return day_7;
		}

		public String getDay_8() {
			return day_8;
		}

		public String getDay_9() {
			return day_9;
		}

		public String getDay_10() {
			return day_10;
		}

		public String getDay_11() {
			return day_11;
		}

		public String getDay_12() {
			return day_12;
		}

		public String getDay_13() {
			return day_13;
		}

		public String getDay_14() {
			return day_14;
		}

		public String getDay_15() {
			return day_15;
		}

		/**
		 * The gra getters are read only when showGrafic is set; as with the day values, only an
		 * exact "0" avoids the Red color.
		 */
		public String getGra_1() {
			return gra_1;
		}

		public String getGra_2() {
			return gra_2;
		}

		public String getGra_3() {
			return gra_3;
		}

		public String getGra_4() {
			return gra_4;
		}

		public String getGra_5() {
			return gra_5;
		}

		public String getGra_6() {
			return gra_6;
		}

		public String getGra_7() {
			return gra_7;
		}

		public String getGra_8() {
			return gra_8;
		}

		public String getGra_9() {
			return gra_9;
		}

		public String getGra_10() {
			return gra_10;
		}

		public String getGra_11() {
			return gra_11;
		}

		public String getGra_12() {
			return gra_12;
		}

		public String getGra_13() {
			return gra_13;
		}

		public String getGra_14() {
			return gra_14;
		}

		public String getGra_15() {
			return gra_15;
		}

	}
}
