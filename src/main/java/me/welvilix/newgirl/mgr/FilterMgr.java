/*
 * Pairs filter name resources with style numbers and applies a style to a bitmap through
 * BitmapFilter.changeStyle. Style numbers 3, 4, 5, 6, 12, 13, 15, 16 and 18 get fixed or
 * size-derived extra arguments. Every other non-zero number is passed with no extras. SRC_ID
 * returns the input bitmap untouched.
 */
package me.welvilix.newgirl.mgr;

import android.graphics.Bitmap;

import cn.Ragnarok.BitmapFilter;

import me.welvilix.newgirl.R;

/**
 * 滤镜特效管理工具类
 */
public class FilterMgr {
	/**
	 * The first FILTER_STYLES entry uses this number, so that entry leaves the bitmap as it is.
	 */
	public static final int SRC_ID = 0;
	/**
	 * The entries are not in numeric order, so callers should take getStyleNo rather than the
	 * array position.
	 */
	public static final Filter[] FILTER_STYLES = { new Filter(R.string.filter_name_00, 0),
		new Filter(R.string.filter_name_10, 10), 
		new Filter(R.string.filter_name_02, 2),
		new Filter(R.string.filter_name_13, 13), 
		new Filter(R.string.filter_name_08, 8),
		new Filter(R.string.filter_name_04, 4),  
		new Filter(R.string.filter_name_19, 19), 
		new Filter(R.string.filter_name_17, 17),
		new Filter(R.string.filter_name_16, 16), 
		new Filter(R.string.filter_name_01, 1)
	};

	/**
	 * Callers must use the returned bitmap, since changeStyle supplies it; only for SRC_ID is it
	 * the same object.
	 */
	public static Bitmap applyStyle(int styleNo, Bitmap originBitmap) {
		if (styleNo != SRC_ID) {
			switch (styleNo) {
			case 3:
				originBitmap = BitmapFilter.changeStyle(originBitmap, 3, 5);
				break;
			case 4:
				originBitmap = BitmapFilter.changeStyle(originBitmap, 4, 5);
				break;
			case 5:
				originBitmap = BitmapFilter.changeStyle(originBitmap, 5, 200, 100, 50);
				break;
			case 6:
				originBitmap = BitmapFilter.changeStyle(originBitmap, 6, 10);
				break;
			case 12: {
				// The arguments come from the bitmap size. For a 300x200 bitmap they are 100, 100
				// and 150.
				int w = originBitmap.getWidth(), h = originBitmap.getHeight();
				originBitmap = BitmapFilter.changeStyle(originBitmap, 12, w / 3, h / 2, w / 2);
				break;
			}
			case 13:
				// Passes 95% of half the width, e.g. 190.0 for a width of 400.
				originBitmap = BitmapFilter.changeStyle(originBitmap, 13, originBitmap.getWidth() / 2.0 * 95.0 / 100.0);
				break;
			case 15:
				originBitmap = BitmapFilter.changeStyle(originBitmap, 15, 1.2);
				break;
			case 16:
				originBitmap = BitmapFilter.changeStyle(originBitmap, 16, 0.6);
				break;
			case 18:
				originBitmap = BitmapFilter.changeStyle(originBitmap, 18, 10, 1);
				break;
			default:
				// Covers style numbers 10, 2, 8, 19, 17 and 1 from FILTER_STYLES.
				originBitmap = BitmapFilter.changeStyle(originBitmap, styleNo);
				break;
			}
		}

		return originBitmap;
	}

	public static class Filter {
		private int nameId;
		private int styleNo;

		public Filter(int nameId, int styleNo) {
			this.nameId = nameId;
			this.styleNo = styleNo;
		}

		public int getNameId() {
			return nameId;
		}

		public int getStyleNo() {
			return styleNo;
		}

	}
}
