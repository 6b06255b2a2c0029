package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import android.content.Context;
import android.graphics.Bitmap;

import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.Serializable;

/**
 * Base of the items the server sends (shop and overlay items). The kind is the action type that
 * carries the item, the type names its image.
 */
public abstract class ItemEntity implements Serializable {

	private static final long serialVersionUID = -2330915424436373407L;

	protected String kind;

	protected String id;

	protected String type;

	protected transient Bitmap bitmap;

	public ItemEntity(String kind, String id) {
		this.kind = kind;
		this.id = id;
	}

	public ItemEntity(String kind, String id, String type) {
		this(kind, id);
		this.type = type;
	}

	public String getKind() {
		return kind;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	/**
	 * The image name: a drawable or a downloaded file without its extension.
	 */
	public String getFilename() {
		return type;
	}

	public Bitmap getBitmap(Context context) {
		if (bitmap == null && getFilename() != null) {
			bitmap = Utils.getBitmap(context, getFilename());
		}
		return bitmap;
	}

	/**
	 * Takes an action about this item. A new type drops the loaded image.
	 * 
	 * @return false when the action is about another item
	 */
	public boolean update(Action source) {
		if (source == null || (id != null && !id.equals(source.getIdentifier()))) {
			return false;
		}
		String newType = source.getParameters().get("t");
		if (newType != null && !newType.equals(type)) {
			bitmap = null;
		}
		return true;
	}

	protected String update(String value, Action source, String key) {
		String parameter = source.getParameters().get(key);
		return parameter != null ? parameter : value;
	}

	protected double update(double value, Action source, String key) {
		String parameter = source.getParameters().get(key);
		return parameter != null ? Double.parseDouble(parameter) : value;
	}

	protected int update(int value, Action source, String key) {
		String parameter = source.getParameters().get(key);
		return parameter != null ? Integer.parseInt(parameter) : value;
	}

	protected long update(long value, Action source, String key) {
		String parameter = source.getParameters().get(key);
		return parameter != null ? Long.parseLong(parameter) : value;
	}

	/**
	 * "1" and "true" are true.
	 */
	protected boolean update(boolean value, Action source, String key) {
		String parameter = source.getParameters().get(key);
		return parameter != null ? ("1".equals(parameter) || "true".equals(parameter)) : value;
	}

	/**
	 * @return the action that uses this item, or null if it cannot be used
	 */
	public abstract Action getUseAction();
}
