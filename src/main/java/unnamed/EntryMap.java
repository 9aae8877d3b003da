package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

final public class EntryMap extends Hashtable  {

	static {
		CalraRel.classLoaded("ak");
	}

	public EntryMap(Element result) {
		put(Utils.box(-2), result.scope);
		setEntry(0, result.name);

		if (result instanceof MapObject) {
			MapObject rec = (MapObject)result;
			setEntry(3, rec.key);
		} else {
			setRank(Utils.toInt((Object)((FieldEntry)result).name));
		}
	}

	public EntryMap() { }

	private EntryMap(Scope data) {
		put(Utils.box(-2), data);
	}

	public static final EntryMap fromQuery(Scope data) {
		return new EntryMap(data);
	}

	public static final EntryMap fromQueryAlt(Scope data) {
		return new EntryMap(data);
	}

	public final Scope getSource() {
		return (Scope)get(Utils.box(-2));
	}

	public final String getField(int field) {
		return (String)get(Utils.box(field));
	}

	public final EntryMap setLabel(String text) {
		return setEntry(-1, text);
	}

	private final EntryMap setEntry(int field, String val) {
		if (val != null && val.length() > 0) {
			put(Utils.box(field), val);
		}

		return this;
	}

	public final EntryMap setPrimary(String text) {
		return setEntry(0, text);
	}

	public final EntryMap setSecondary(String text) {
		return setEntry(1, text);
	}

	public final EntryMap setTertiary(String text) {
		return setEntry(2, text);
	}

	public final EntryMap setQuaternary(String text) {
		return setEntry(3, text);
	}

	public final EntryMap setFlagOn() {
		return setEntry(4, Utils.getString(863));
	}

	public final EntryMap setFlagOff() {
		return setEntry(4, Utils.getString(864));
	}

	public final EntryMap setPhone(String phone) {
		return setEntry(6, phone);
	}

	public final EntryMap setEmail(String email) {
		return setEntry(9, email);
	}

	public final EntryMap setWebsite(String url) {
		return setEntry(10, url);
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

	public final EntryMap setAgeText(int age) {
		int n10 = age % 10;
		return setEntry(5, (age > 0 && age < 100)
			? (age >= 5 && age <= 20) ? new StringBuffer().append(age).append(Utils.getString(865)).toString()
			: n10 == 1 ? new StringBuffer().append(age).append(Utils.getString(866)).toString()
			: (n10 >= 2 && n10 <= 4) ? new StringBuffer().append(age).append(Utils.getString(867)).toString()
			: new StringBuffer().append(age).append(Utils.getString(865)).toString()
			: Utils.getString(868));
	}

	public final EntryMap setFlagFromCode(int code) {
		if (code == 1) {
			return setFlagOff();
		} else if (code == 2) {
			return setFlagOn();
		} else {
			return setEntry(4, Utils.getString(862));
		}
	}

	public final EntryMap setMonth(String val) {
		int month;
		if ((month = Utils.parseRange(val, 1, 12, 0)) != 0) {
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

	public final EntryMap setRank(int rank) {
		return setEntry(60, Integer.toString(rank));
	}

	public final EntryMap setSerialNumber(String id) {
		return setEntry(60, id);
	}

	public final EntryMap setMode(int mode) {
		return setEntry(61, Integer.toString(mode));
	}

	private final String getOrDefault(int field) {
		String val;

		if (null != (val = getField(field))) {
			return val;
		}

		return Utils.getString(851);
	}

	public final String getPrimaryText() {
		return getOrDefault(0);
	}

	public final String getSecondaryText() {
		return getOrDefault(3);
	}

	public final String getDisplayText() {
		String text;

		if (null != (text = getField(0))) {
			return text;
		}

		return getOrDefault(3);
	}

	public final TextItem buildView() {
		Scope source = getSource();

		TextItem item = null;

		if (source instanceof ProfileStore) {
			int fmt = Utils.parseRange(getField(10), 0, 4, 0);
			fmt = Utils.combine(fmt, getField(12));

			item = TextItem.newText()
				.appendCode(fmt)
				.appendSegment(new StringBuffer().append(getOrDefault(0)).append(',').append(' ').toString(), 1, 0)
				.appendText(getField(3));
			item.data = this;
			return item;
		} else {
			int mode = Utils.toInt((Object)getField(61));

			int fmt = mode == 0 ? 256 : mode == 1 ? 257 : 264;
			item = TextItem.newText()
				.appendCode(fmt)
				.appendText(Utils.ensure(getField(60)))
				.appendSegment(new StringBuffer().append(getOrDefault(0)).append(',').append(' ').toString(), 1, 0)
				.appendText(new StringBuffer().append(getOrDefault(1)).append(' ').append(getOrDefault(2)).toString());
			item.data = this;
			return item;
		}
	}

	public final ScrollMenu buildDetails(int category) {
		Scope provider = getSource();
		ScrollMenu menu = Utils.newMenu(category);

		Vector labels = Utils.getVector(856);
		MapObject rec = null;
		int n = labels.size();

		if (provider instanceof ProfileStore) {
			rec = (MapObject)provider.lookup(getField(3));
			for (int i = 0; i < n; i += 1) {
				try {
					String label = Utils.bufferToString(Utils.newBuffer().append(labels.elementAt(i)).append(':').append(' '));
					String val;
					if (null != (val = getField(i))) {
						if (i == 6) {
							val = Utils.bufferToString(Utils.newBuffer().append(val.substring(8, 10)).append('/').append(val.substring(5, 7)).append('/').append(val.substring(0, 4)));
							menu.addKeyedItem(label, val);
						} else if (i == 10) {
							String testVal;

							int fmt = Utils.parseRange(val, 0, 4, 0);
							val = Utils.orEmpty(getField(13));

							if ((testVal = Utils.orEmpty(getField(11))).length() > 0) {
								val = Utils.bufferToString(Utils.newBuffer().append(val).append(' ').append('(').append(testVal).append(')'));
							}

							menu.addItem(TextItem.newBlank()
								.appendSegment(label, 0, 6)
								.appendCode(rec == null ? Utils.combine(fmt, Utils.orEmpty(getField(12))) : rec.getType())
								.appendText(val));
							break;
						} else {
							menu.addKeyedItem(label, val);
						}
					}
				} catch (Throwable t) { }
			}

			if (rec != null) {
				TextItem ruleItem = TextItem.newBlank().appendSegment(Utils.getString(861), 0, 6);
				String rule = rec.source;
				int ruleSubject = -1;

				if (rule != null) {
					if (Utils.matchesKey(rule, 735)) {
						ruleSubject = 319;
					} else if (Utils.matchesKey(rule, 734)) {
						ruleSubject = 316;
					} else if (Utils.matchesKey(rule, 737)) {
						ruleSubject = 317;
					} else if (Utils.matchesKey(rule, 736)) {
						ruleSubject = 318;
					} else if (Utils.matchesKey(rule, 738)) {
						ruleSubject = 320;
					}
				}

				ruleItem = ruleItem.appendCode(ruleSubject);
				rule = Utils.orEmpty(rec.source);
				int fmt = Utils.matchesKey(rule, 735) ? 741
					: Utils.matchesKey(rule, 734) ? 740
					: Utils.matchesKey(rule, 737) ? 742
					: Utils.matchesKey(rule, 736) ? 743
					: Utils.matchesKey(rule, 738) ? 744
					: 739;

				int ki;
				int ke;

				StringBuffer buffer = Utils.newBuffer();

				// 34 is the double quote that closes each quoted value
				if (fmt == 739) {
					if ((ki = rule.indexOf(Utils.getString(745))) >= 0 && (ke = rule.indexOf(34, ki + 9)) >= 0) {
						buffer.append(rule.substring(ki + 8, ke));
					}
				} else {
					buffer.append(Utils.getString(fmt));
				}

				if ((ki = rule.indexOf(Utils.getString(746))) >= 0) {
					if ((ke = rule.indexOf(34, ki + 11)) >= 0) {
						buffer.append(Utils.getString(748)).append(rule.substring(ki + 10, ke));
						if ((ki = rule.indexOf(Utils.getString(747))) >= 0 &&
							(ke = rule.indexOf(34, ki + 9)) >= 0) {
							buffer.append('.').append(rule.substring(ki + 8, ke));
						}
					}
				}

				menu.addItem(ruleItem.appendText(Utils.bufferToString(buffer)));
			}
		} else {
			String val;

			if (null != (val = getField(60))) {
				menu.addKeyedItem(Utils.ensure(Utils.getString(536)), val);
			}

			for (int i = 0; i < 5; i += 1) {
				try {
					String label = Utils.bufferToString(Utils.newBuffer().append(labels.elementAt(i)).append(':').append(' '));
					String val2;
					if (null != (val2 = getField(i))) {
						menu.addKeyedItem(label, val2);
					}
				} catch (Throwable t) { }
			}

			String val3;

			if (null != (val3 = getField(5))) {
				menu.addKeyedItem(Utils.getString(859), val3);
			}

			String val4;
			if (null != (val4 = getField(32))) {
				menu.addKeyedItem(Utils.getString(857), val4);
			}

			String val5;
			if (null != (val5 = getField(37))) {
				menu.addKeyedItem(Utils.getString(858), val5);
			}

			String val6;
			if (null != (val6 = getField(36))) {
				menu.addKeyedItem(Utils.getString(860), val6);
			}
		}

		Utils.recycle(labels);

		return menu;
	}

	public final void setLatitude(String value) {
		setEntry(12, value);
	}

	public final void setLongitude(String value) {
		setEntry(13, value);
	}

	public final void setAltitude(String value) {
		setEntry(11, value);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ak");
	}

	public static void staticSuperCleaningRoutine() { }

	};
