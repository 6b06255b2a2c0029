/*
 * A purchasable item with a name, description, price, quantity and optional location, filled from
 * an Action's parameters by update. getUseAction turns it into a UseItemAction carrying its id and
 * location.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.UseItemAction;

public class ShopItemEntity extends ItemEntity {

	private static final long serialVersionUID = 3329269096020076759L;

	private static final String ACTION_USE = "u";
	public static final String SHOP_ITEM_EXTRA_KEY = "shop.item.extra.key";
	public static final String SHOP_ITEM_ID = "shop.item.id";
	
	private String name = "";
	
	private String description = "";

	/**
	 * Stays -1 until a "c" parameter supplies a price; quantity defaults to 1.
	 */
	private long price = -1;

	private String action = "";

	private long quantity = 1;

	private SyGoLocation location;

	private boolean executable = true;

	private boolean pickLocation;

	public ShopItemEntity(String id) {
		super("si", id);
	}

	public ShopItemEntity(Action source) {
		super("si", source.getIdentifier(), source.getParameters().get("t"));
		update(source);
	}

	/**
	 * Copies only id, type, name, description, price and action; quantity, location, executable
	 * and pickLocation keep their defaults.
	 */
	public ShopItemEntity(ShopItemEntity other) {
		super("si", other.getId(), other.getType());
		
		name = other.name != null ? new String(other.name) : null;
		description = other.description != null ? new String(other.description) : null;
		price = other.price;
		action = other.action != null ? new String(other.action) : null;
	}

	public boolean isPickLocation() {
		return pickLocation;
	}

	/**
	 * Negated form of the "v" flag, so an item counts as executable unless "v" says otherwise.
	 */
	public boolean isNotExecutable() {
		return !executable;
	}

	@Override
	public boolean update(Action source) {
		if (!super.update(source)) {
			return false;
		}

		type = update(type, source, "t");

		name = update(name, source, "n");

		description = update(description, source, "d");

		price = update(price, source, "c");

		quantity = update(quantity, source, "q");

		action = update(action, source, "a");

		// The starting value passed here is the constant true, not the current flag.
		executable = update(true, source, "v");

		// An "lt" of "?" marks the location as chosen by the user; any other "lt" with an "lg" is
		// the item's location. pickLocation changes only when "lt" is present.
		if (source.getParameters().get("lt") != null) {
			pickLocation = source.getParameters().get("lt").equals("?");
			if (!pickLocation && (source.getParameters().get("lg") != null)) {
				this.location = new SyGoLocation(Double.valueOf(source.getParameters().get("lt")),
						Double.valueOf(source.getParameters().get("lg")));
			}
		}

		return true;

	}

	public long getQuantity() {
		return quantity;

	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getPrice() {
		return price;
	}

	public String getAction() {
		return action;
	}

	@Override
	public Action getUseAction() {
		// Overwrites the stored action with "u" before building the UseItemAction, so getAction
		// returns "u" afterwards. The location passed may be null when none was set.
		action = ACTION_USE;
		return new UseItemAction("si", getId(), "a", this.location, action);
	}

	public void setLocation(SyGoLocation location) {
		this.location = location;
	}

	public SyGoLocation getLocation() {
		return this.location;
	}
}
