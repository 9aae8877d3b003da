/*
 * Stores one contact's details as a Hashtable keyed by boxed integer field codes. Key -2 holds the
 * owning Scope, and the other keys hold non-empty strings such as nick (0), email (3) or number
 * (60). Chainable setters fill fields through setEntry, which drops null and empty values, so a
 * missing key means the field was never given. buildView turns the map into a single list row and
 * buildDetails into a menu of labelled rows; each picks its layout by whether the Scope is a
 * ProfileStore. Missing text fields read back as string 851 through getOrDefault.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

final public class EntryMap extends Hashtable  {

	static {
		CalraRel.classLoaded("ak");
	}

	/**
	 * Copies the scope and name from an Element. A MapObject also supplies its address as field 3.
	 * Any other Element is cast to FieldEntry and its uin is parsed into field 60, so the Element
	 * must be one of these two types.
	 */
	public EntryMap(Element result) {
		put(Utils.box(-2), result.scope);
		setEntry(0, result.name);

		if (result instanceof MapObject) {
			MapObject contact = (MapObject)result;
			setEntry(3, contact.address);
		} else {
			setUin(Utils.toInt(((FieldEntry)result).uin));
		}
	}

	public EntryMap() { }

	/**
	 * Holds only the scope; fields are filled later through the setters.
	 */
	private EntryMap(Scope data) {
		put(Utils.box(-2), data);
	}

	public static final EntryMap fromQuery(Scope data) {
		return new EntryMap(data);
	}

	public static final EntryMap fromQueryAlt(Scope data) {
		return new EntryMap(data);
	}

	public final Scope getAccount() {
		return (Scope)get(Utils.box(-2));
	}

	public final String getField(int field) {
		return (String)get(Utils.box(field));
	}

	public final EntryMap setLabel(String text) {
		return setEntry(-1, text);
	}

	/**
	 * Only non-empty values are stored, which also keeps null out of the Hashtable, since it
	 * rejects null values. An empty value leaves any earlier value in place rather than clearing
	 * it. Returns this for chaining.
	 */
	private final EntryMap setEntry(int field, String value) {
		if (value != null && value.length() > 0) {
			put(Utils.box(field), value);
		}

		return this;
	}

	public final EntryMap setNick(String text) {
		return setEntry(0, text);
	}

	public final EntryMap setFirstName(String text) {
		return setEntry(1, text);
	}

	public final EntryMap setLastName(String text) {
		return setEntry(2, text);
	}

	public final EntryMap setEmail(String text) {
		return setEntry(3, text);
	}

	public final EntryMap setFemale() {
		return setEntry(4, Utils.getString(863));
	}

	public final EntryMap setMale() {
		return setEntry(4, Utils.getString(864));
	}

	public final EntryMap setBirthday(String date) {
		return setEntry(6, date);
	}

	public final EntryMap setMail(String mail) {
		return setEntry(9, mail);
	}

	public final EntryMap setStatus(String status) {
		return setEntry(10, status);
	}

	public final EntryMap setNote(String text) {
		return setEntry(32, text);
	}

	public final EntryMap setStreet(String text) {
		return setEntry(33, text);
	}

	public final EntryMap setCity(String text) {
		return setEntry(34, text);
	}

	public final EntryMap setRegion(String text) {
		return setEntry(35, text);
	}

	public final EntryMap setCountry(String text) {
		return setEntry(36, text);
	}

	public final EntryMap setPostcode(String text) {
		return setEntry(37, text);
	}

	public final EntryMap setAddress(String text) {
		return setEntry(8, text);
	}

	/**
	 * Fills field 5 with the age followed by one of three suffix strings chosen by the number.
	 * Ages 5 to 20 take 865, a last digit of 1 takes 866, last digits 2 to 4 take 867, and all
	 * others take 865; for example 11 gives 865, 21 gives 866 and 23 gives 867. An age outside 1
	 * to 99 stores string 868 alone.
	 */
	public final EntryMap setAgeText(int age) {
		int lastDigit = age % 10;
		return setEntry(5, (age > 0 && age < 100)
			? (age >= 5 && age <= 20) ? new StringBuffer().append(age).append(Utils.getString(865)).toString()
			: lastDigit == 1 ? new StringBuffer().append(age).append(Utils.getString(866)).toString()
			: (lastDigit >= 2 && lastDigit <= 4) ? new StringBuffer().append(age).append(Utils.getString(867)).toString()
			: new StringBuffer().append(age).append(Utils.getString(865)).toString()
			: Utils.getString(868));
	}

	/**
	 * Code 1 maps to male and 2 to female; any other code stores string 862 in field 4.
	 */
	public final EntryMap setSex(int code) {
		if (code == 1) {
			return setMale();
		} else if (code == 2) {
			return setFemale();
		} else {
			return setEntry(4, Utils.getString(862));
		}
	}

	/**
	 * Only a month parsed into 1 to 12 is stored. The number indexes vector 516 directly, so that
	 * vector needs an entry at every index up to 12, and the vector goes to Utils.recycle once the
	 * name is read.
	 */
	public final EntryMap setMonth(String value) {
		int month;
		if ((month = Utils.parseRange(value, 1, 12, 0)) != 0) {
			Vector months = Utils.getVector(516);
			setEntry(7, (String)months.elementAt(month));
			Utils.recycle(months);
		}

		return this;
	}

	public final EntryMap setCompany(String text) {
		return setEntry(50, text);
	}

	public final EntryMap setDepartment(String text) {
		return setEntry(51, text);
	}

	public final EntryMap setJobTitle(String text) {
		return setEntry(52, text);
	}

	public final EntryMap setManager(String text) {
		return setEntry(53, text);
	}

	public final EntryMap setUin(int uin) {
		return setEntry(60, Integer.toString(uin));
	}

	public final EntryMap setUin(String uin) {
		return setEntry(60, uin);
	}

	public final EntryMap setOnline(int mode) {
		return setEntry(61, Integer.toString(mode));
	}

	private final String getOrDefault(int field) {
		String value;

		if (null != (value = getField(field))) {
			return value;
		}

		return Utils.getString(851);
	}

	public final String getPrimaryText() {
		return getOrDefault(0);
	}

	public final String getSecondaryText() {
		return getOrDefault(3);
	}

	/**
	 * Prefers the nick, then the email, then string 851.
	 */
	public final String getDisplayText() {
		String text;

		if (null != (text = getField(0))) {
			return text;
		}

		return getOrDefault(3);
	}

	/**
	 * For a ProfileStore scope the row shows a status icon built from field 10 (read through
	 * parseRange with range 0 to 4) and field 12, then "nick, " and the email. Otherwise it shows
	 * an icon from the online mode in field 61 (0 gives 256, 1 gives 257, anything else 264), then
	 * the number label, "nick, " and the first and last name. item.data points back at this map.
	 */
	public final TextItem buildView() {
		Scope source = getAccount();

		TextItem item = null;

		if (source instanceof ProfileStore) {
			int icon = Utils.parseRange(getField(10), 0, 4, 0);
			icon = Utils.statusIcon(icon, getField(12));

			item = TextItem.newText()
				.appendCode(icon)
				.appendSegment(new StringBuffer().append(getOrDefault(0)).append(',').append(' ').toString(), 1, 0)
				.appendText(getField(3));
			item.data = this;
			return item;
		} else {
			int mode = Utils.toInt(getField(61));

			int icon = mode == 0 ? 256 : mode == 1 ? 257 : 264;
			item = TextItem.newText()
				.appendCode(icon)
				.appendText(Utils.labelText(getField(60)))
				.appendSegment(new StringBuffer().append(getOrDefault(0)).append(',').append(' ').toString(), 1, 0)
				.appendText(new StringBuffer().append(getOrDefault(1)).append(' ').append(getOrDefault(2)).toString());
			item.data = this;
			return item;
		}
	}

	/**
	 * Builds a menu for the given category from label vector 856, which is recycled before
	 * returning.
	 */
	public final ScrollMenu buildDetails(int category) {
		Scope account = getAccount();
		ScrollMenu menu = Utils.newMenu(category);

		Vector labels = Utils.getVector(856);
		MapObject contact = null;
		int n = labels.size();

		if (account instanceof ProfileStore) {
			// The contact is looked up by the email in field 3 and may be null; it supplies the
			// status icon and the client row below.
			contact = (MapObject)account.lookup(getField(3));
			// Label i is paired with field i. A failure on one row, such as a date that is too
			// short, is swallowed, so only that row is lost.
			for (int i = 0; i < n; i += 1) {
				try {
					String label = Utils.bufferToString(Utils.newBuffer().append(labels.elementAt(i)).append(':').append(' '));
					String value;
					if (null != (value = getField(i))) {
						if (i == 6) {
							// Reorders a year-month-day date by fixed positions, so 1990-04-23
							// becomes 23/04/1990.
							value = Utils.bufferToString(Utils.newBuffer().append(value.substring(8, 10)).append('/').append(value.substring(5, 7)).append('/').append(value.substring(0, 4)));
							menu.addKeyedItem(label, value);
						} else if (i == 10) {
							String description;

							// The status row shows field 13, with field 11 in parentheses when
							// present. It uses the contact's type as the icon when a contact was
							// found.
							int icon = Utils.parseRange(value, 0, 4, 0);
							value = Utils.orEmpty(getField(13));

							if ((description = Utils.orEmpty(getField(11))).length() > 0) {
								value = Utils.bufferToString(Utils.newBuffer().append(value).append(' ').append('(').append(description).append(')'));
							}

							menu.addItem(TextItem.newBlank()
								.appendSegment(label, 0, 6)
								.appendCode(contact == null ? Utils.statusIcon(icon, Utils.orEmpty(getField(12))) : contact.getType())
								.appendText(value));
							// Leaving the loop here means no field after 10 is listed, but only
							// when field 10 is present.
							break;
						} else {
							menu.addKeyedItem(label, value);
						}
					}
				} catch (Throwable t) { }
			}

			if (contact != null) {
				TextItem clientItem = TextItem.newBlank().appendSegment(Utils.getString(861), 0, 6);
				String client = contact.client;
				int clientIcon = -1;

				// Matching the client against keys 734 to 738 picks icons 316 to 320; no match or
				// no client leaves -1.
				if (client != null) {
					if (Utils.matchesKey(client, 735)) {
						clientIcon = 319;
					} else if (Utils.matchesKey(client, 734)) {
						clientIcon = 316;
					} else if (Utils.matchesKey(client, 737)) {
						clientIcon = 317;
					} else if (Utils.matchesKey(client, 736)) {
						clientIcon = 318;
					} else if (Utils.matchesKey(client, 738)) {
						clientIcon = 320;
					}
				}

				clientItem = clientItem.appendCode(clientIcon);
				// orEmpty turns a missing client into an empty string, so the indexOf searches
				// below simply find nothing.
				client = Utils.orEmpty(contact.client);
				// The same keys pick a display-name string; 739 marks an unknown client, whose
				// name is then cut from the client text itself.
				int clientName = Utils.matchesKey(client, 735) ? 741
					: Utils.matchesKey(client, 734) ? 740
					: Utils.matchesKey(client, 737) ? 742
					: Utils.matchesKey(client, 736) ? 743
					: Utils.matchesKey(client, 738) ? 744
					: 739;

				int start;
				int end;

				StringBuffer buffer = Utils.newBuffer();

				// 34 is the double quote that closes each quoted value
				if (clientName == 739) {
					// Takes the text that starts 8 characters after marker 745 and ends at the
					// next quote searched from 9 characters past it.
					if ((start = client.indexOf(Utils.getString(745))) >= 0 && (end = client.indexOf(34, start + 9)) >= 0) {
						buffer.append(client.substring(start + 8, end));
					}
				} else {
					buffer.append(Utils.getString(clientName));
				}

				// A part found after marker 746 is appended behind separator 748. A further part
				// after marker 747 follows a dot, but only when the first part was found.
				if ((start = client.indexOf(Utils.getString(746))) >= 0) {
					if ((end = client.indexOf(34, start + 11)) >= 0) {
						buffer.append(Utils.getString(748)).append(client.substring(start + 10, end));
						if ((start = client.indexOf(Utils.getString(747))) >= 0 &&
							(end = client.indexOf(34, start + 9)) >= 0) {
							buffer.append('.').append(client.substring(start + 8, end));
						}
					}
				}

				menu.addItem(clientItem.appendText(Utils.bufferToString(buffer)));
			}
		} else {
			String number;

			// Other scopes list the number first, then fields 0 to 4 under their labels, then age,
			// note, postcode and country when present.
			if (null != (number = getField(60))) {
				menu.addKeyedItem(Utils.labelText(Utils.getString(536)), number);
			}

			for (int i = 0; i < 5; i += 1) {
				try {
					String label = Utils.bufferToString(Utils.newBuffer().append(labels.elementAt(i)).append(':').append(' '));
					String value;
					if (null != (value = getField(i))) {
						menu.addKeyedItem(label, value);
					}
				} catch (Throwable t) { }
			}

			String age;

			if (null != (age = getField(5))) {
				menu.addKeyedItem(Utils.getString(859), age);
			}

			String note;
			if (null != (note = getField(32))) {
				menu.addKeyedItem(Utils.getString(857), note);
			}

			String postcode;
			if (null != (postcode = getField(37))) {
				menu.addKeyedItem(Utils.getString(858), postcode);
			}

			String country;
			if (null != (country = getField(36))) {
				menu.addKeyedItem(Utils.getString(860), country);
			}
		}

		Utils.recycle(labels);

		return menu;
	}

	public final void setStatusAddress(String value) {
		setEntry(12, value);
	}

	public final void setStatusTitle(String value) {
		setEntry(13, value);
	}

	public final void setStatusText(String value) {
		setEntry(11, value);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ak");
	}

	public static void staticSuperCleaningRoutine() { }

	};
