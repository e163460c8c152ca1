/*
 * Builds layout models for the parts of a drawn face, each with its size and position taken from
 * RES_MODELS in a 320 by 568 unit grid. Each part becomes an ItemModel bound to one shared
 * CanvasModel. With a non-empty data map only the part types among its keys are built, otherwise
 * every part is built. The size-aware path also derives the scale unit, centring offsets and head
 * offset; the other paths use a fixed 640 by 1136 canvas at scale 1. Models are read in array
 * order as a list or by type.
 */
package me.welvilix.newgirl.ui.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.welvilix.newgirl.ui.drawmodel.CanvasModel;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ItemModel;
import me.welvilix.newgirl.ui.drawmodel.ResItemModel;

public class DrawItemMgr {
	public static final int HEAD_OFFSET = 65;
	/**
	 * Array order sets each model's index, counting only the types that are built; with every type
	 * built, HAND gets 0 and HAIR gets 8.
	 */
	private static final ResItemModel[] RES_MODELS = {
			new ResItemModel(320, 568, 0, 0, DrawItemType.HAND),
			new ResItemModel(200, 230, 50, 80, DrawItemType.FACE),
			new ResItemModel(150, 50, 75, 151, DrawItemType.BROW),
			new ResItemModel(150, 60, 75, 173, DrawItemType.EYE),
			new ResItemModel(150, 80, 75, 223, DrawItemType.MOUTH),
			new ResItemModel(60, 60, 120, 195, DrawItemType.NOSE),
			new ResItemModel(220, 135, 40, 157, DrawItemType.EMOJI),
			new ResItemModel(170, 70, 65, 173, DrawItemType.GLASSES),
			new ResItemModel(300, 370, 10, -65, DrawItemType.HAIR) };

	private List<ItemModel> mItemModels;
	/**
	 * Only the size-aware initializer or setUnit sets this, so it stays 0 otherwise.
	 */
	float unit;
	private int headOffset;
	private CanvasModel mCanvasModel;
	private HashMap<DrawItemType, ItemModel> modelMap;
	public static final float UNITS_HEIGHT = 568;
	public static final float UNITS_WIDTH = 320;

	public DrawItemMgr(int cWidth, int cHeight,
			HashMap<DrawItemType, GroupModel> dataMap) {
		if (dataMap == null || dataMap.isEmpty()) {
			initMgr();
		} else {
			initMgr(cWidth, cHeight, dataMap);
		}
	}

	public DrawItemMgr(HashMap<DrawItemType, GroupModel> dataMap) {
		if (dataMap == null || dataMap.isEmpty()) {
			initMgr();
		} else {
			initMgr(dataMap);
		}
	}

	public DrawItemMgr() {
		initMgr();
	}

	/**
	 * Only the keys of dataMap are consulted; the GroupModel values are not read.
	 */
	private void initMgr(HashMap<DrawItemType, GroupModel> dataMap) {
		mCanvasModel = new CanvasModel(640, 1136, 0, 0, 1f);
		mItemModels = new ArrayList<ItemModel>();
		modelMap = new HashMap<DrawItemType, ItemModel>();
		int index = 0;
		Set<DrawItemType> typeSet = dataMap.keySet();
		for (ResItemModel resModel : RES_MODELS) {
			if (typeSet.contains(resModel.getType())) {
				ItemModel iModel = new ItemModel(mCanvasModel, resModel, index,
						true);
				mItemModels.add(iModel);
				modelMap.put(resModel.getType(), iModel);
				index++;
			}
		}
	}

	private void initMgr() {
		mCanvasModel = new CanvasModel(640, 1136, 0, 0, 1f);
		mItemModels = new ArrayList<ItemModel>();
		modelMap = new HashMap<DrawItemType, ItemModel>();
		int index = 0;
		for (ResItemModel resModel : RES_MODELS) {
			ItemModel iModel = new ItemModel(mCanvasModel, resModel, index,
					true);
			mItemModels.add(iModel);
			modelMap.put(resModel.getType(), iModel);
			index++;
		}
	}

	public float getUnit() {
		return unit;
	}

	public void setUnit(float unit) {
		this.unit = unit;
	}

	private void initMgr(int cWidth, int cHeight,
			HashMap<DrawItemType, GroupModel> dataMap) {
		float unitX = cWidth / UNITS_WIDTH;
		float unitY = cHeight / UNITS_HEIGHT;
		// The smaller scale keeps the whole grid inside the canvas. For 720 by 1280, unitX is 2.25
		// and unitY about 2.254, so unit is 2.25 and yOffset is (1280 - 1278) / 2 = 1. When both
		// scales are equal, as for 640 by 1136, fitWidth is false and xOffset is 0.
		boolean fitWidth = unitX < unitY;
		unit = fitWidth ? unitX : unitY;
		int xOffset = 0, yOffset = 0;
		if (fitWidth) {
			yOffset = (int) ((cHeight - UNITS_HEIGHT * unit) / 2);
		} else {
			xOffset = (int) ((cWidth - UNITS_WIDTH * unit) / 2);
		}
		mCanvasModel = new CanvasModel(cWidth, cHeight, xOffset, yOffset, unit);
		mItemModels = new ArrayList<ItemModel>();
		modelMap = new HashMap<DrawItemType, ItemModel>();
		// The cast applies to unit before the multiplication, so its fraction is dropped: unit
		// 2.25 gives -2 * 65 = -130.
		headOffset = (-(int) unit * HEAD_OFFSET);
		int index = 0;
		Set<DrawItemType> typeSet = dataMap.keySet();
		for (ResItemModel resModel : RES_MODELS) {
			if (typeSet.contains(resModel.getType())) {
				ItemModel iModel = new ItemModel(mCanvasModel, resModel, index);
				mItemModels.add(iModel);
				modelMap.put(resModel.getType(), iModel);
				index++;
			}
		}
	}

	public int getHeadOffset() {
		return headOffset;
	}

	public List<ItemModel> getItemModels() {
		return mItemModels;
	}

	public ItemModel getItemModel(DrawItemType type) {
		return modelMap.get(type);
	}
}
