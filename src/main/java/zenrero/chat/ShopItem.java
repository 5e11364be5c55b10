package zenrero.chat;

/**
 * One article of the shop: its name and text, its price in CP, the server's id and whether the
 * user owns it already.
 */
public class ShopItem {
	String name;
	String text;
	int price;
	int id;
	boolean owns;

	public ShopItem(String name, String text, int price, int id, boolean owns) {
		this.name = name;
		this.text = text;
		this.price = price;
		this.id = id;
		this.owns = owns;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public int getPrice() {
		return price;
	}

	public int getId() {
		return id;
	}

	public boolean isOwns() {
		return owns;
	}
}
