package me.welvilix.newgirl.ui.drawmodel;

/**
 * 炮火信息：<br>
 * 1，炮火在全身图中的位置
 * 2，炮火角度
 *
 */
public class PaoModel {
	/**
	 * 用户绘图对应Id
	 */
	public String id;
	/**
	 * Id of the saved drawing this bubble belongs to; only the first constructor assigns it.
	 */
	public long save_id;
	/**
	 * 火焰所在大图层级
	 */
	public int index;
	/**
	 * 火焰旋转角度
	 */
	public String degrees;
	/**
	 * 火焰素材类型
	 */
	public String type;
	/**
	 * 火焰顶部位置
	 */
	public int top;
	/**
	 * 火焰左侧位置
	 */
	public int left;
	/**
	 * 火焰底部位置
	 */
	public int bottom;
	/**
	 * 火焰右侧位置
	 */
	public int right;
	/**
	 * 火焰宽度
	 */
	public int width;
	/**
	 * 火焰高度
	 */
	public int height;
	/**
	 * 是否有火焰
	 */
	public boolean hasPao = false;
	/**
	 * 是否要新生成图片
	 */
	public boolean convert = false;
	
	public PaoModel(){
		
	}
	/**
	 * Copies every field including save_id; hasPao and convert keep their default false, so
	 * callers must set them separately.
	 */
	public PaoModel(long save_id,String id,int index,String degrees,String type,int top,int left,int bottom,int right,int width,int height){
		this.id = id;
		this.save_id = save_id;
		this.index = index;
		this.degrees = degrees;
		this.type = type;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.width = width;
		this.height = height;
	}
	/**
	 * Same as the other constructor but leaves save_id at 0.
	 */
	public PaoModel(String id,int index,String degrees,String type,int top,int left,int bottom,int right,int width,int height){
		this.id = id;
		this.index = index;
		this.degrees = degrees;
		this.type = type;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.width = width;
		this.height = height;
	}
	
	
}
