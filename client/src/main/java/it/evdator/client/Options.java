/*
 * Holds the client's settings as a key-to-typed-value table filled with defaults at construction,
 * with a typed getter and setter per key. Setters route through setOption, which drops unknown
 * keys, wrong types and unchanged values and notifies registered listeners of real changes. The
 * setXField methods store values without checks or notifications, while load and write hand
 * persistence to a plugged-in OptionsReader and OptionsWriter, so setReader and setWriter must
 * come first.
 */
package it.evdator.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Options {
	/**
	 * Pairs an option's declared type with its current value; type is set only in the constructor
	 * and decides how write and setOption treat the value.
	 */
	private class OptInfo {
		public Class<?> type;
		public Object value;
		
		public OptInfo(Class<?> type, Object value) {
			this.type = type;
			this.value = value;
		}
	}
	
	/**
	 * Key lookup table; keyOrder keeps the declaration order, which the map does not, so write
	 * emits options in constructor order.
	 */
	private HashMap<String, OptInfo> map;
	private LinkedList<String> keyOrder;
	private OptionsReader reader;
	private OptionsWriter writer;
	/**
	 * Notified in registration order by notifyChange; a listener added twice is called twice.
	 */
	private LinkedList<OptionsListener> listeners = new LinkedList<OptionsListener> ();
	
	public Options() {
		// Capacity 80 keeps the defaults below the default 0.75 load factor, so filling the table
		// triggers no resize.
		map = new HashMap<String, OptInfo> (80);
		keyOrder = new LinkedList<String> ();
		
		// Each default's class must match the type given, since the typed getters cast value
		// directly; e.g. defgamma holds an Integer 128 and getDefgamma unboxes it.
		addOpt("resetc", Boolean.class, true);
		addOpt("promptdel", String.class, "<>");
		addOpt("log", Boolean.class, true);
		addOpt("gamma", Boolean.class, true);
		addOpt("mezzalinea", Boolean.class, true);
		addOpt("autorep", Boolean.class, true);
		addOpt("ziplog", Boolean.class, false);
		addOpt("oldsc", Boolean.class, false);
		addOpt("fixedf", String.class, "Monospaced");
		addOpt("sysator", Boolean.class, true);
		addOpt("immagini", Boolean.class, true);
		addOpt("defgamma", Integer.class, 128);
		addOpt("autologin", Boolean.class, true);
		addOpt("echo", Boolean.class, true);
		addOpt("midi", Boolean.class, true);
		addOpt("wave", Boolean.class, true);
		addOpt("mp3", Boolean.class, true);
		addOpt("noprompt", Boolean.class, false);
		addOpt("scroll", Integer.class, 3);
		addOpt("iconeatt", Boolean.class, true);
		addOpt("iconemenu", Boolean.class, true);
		addOpt("iconeogg", Boolean.class, true);
		addOpt("iconeper", Boolean.class, true);
		addOpt("maiuscole", Boolean.class, true);
		addOpt("unalinea", Boolean.class, true);
		addOpt("acapo", Boolean.class, false);
		addOpt("ridmappa", Boolean.class, false);
		addOpt("mappa3d", Boolean.class, false);
		addOpt("proxyhost", String.class, "");
		addOpt("proxyport", String.class, "");
		addOpt("descfont", String.class, "Monospaced");
		addOpt("descsize", Integer.class, 12);
		addOpt("autoconn", Boolean.class, true);
		addOpt("autofaq", Boolean.class, true);
		addOpt("cmddim", Integer.class, 16);
		addOpt("consoledim", Integer.class, 12);
		addOpt("faqdim", Integer.class, 12);
		addOpt("ldtmin", Integer.class, 15000);
		addOpt("disegnabottoni", Boolean.class, true);
		addOpt("edhist", Boolean.class, true);
		addOpt("stato^2", Boolean.class, false);
		addOpt("autoldt", Boolean.class, false);
		addOpt("storiadim", String.class, "500,300");
		addOpt("cmdbg", RGBColor.class, new RGBColor(255, 255, 255));
		addOpt("ocolor", RGBColor.class, new RGBColor(255, 255, 0));
		addOpt("mcolor", RGBColor.class, new RGBColor(0, 255, 0));
		addOpt("cmdfg", RGBColor.class, new RGBColor(0, 0, 255));
		addOpt("midicmd", String.class, "");
		addOpt("wavcmd", String.class, "");
		addOpt("mp3cmd", String.class, "");
		addOpt("usetgsound", Boolean.class, true);
		addOpt("wavdevice", String.class, "");
		addOpt("mididevice", String.class, "");
		addOpt("soundbank", String.class, "");
		addOpt("vmod", Boolean.class, true);
	}
	
	/**
	 * A repeated key would replace the map entry but appear twice in keyOrder, so write would emit
	 * it twice.
	 */
	private void addOpt(String key, Class<?> type, Object value) {
		OptInfo oi = new OptInfo(type, value);
		map.put(key, oi);
		keyOrder.add(key);
	}
	
	/**
	 * Returns a fresh key-to-type copy, so callers can read declared types without touching
	 * values.
	 */
	public HashMap<String, Class<?>> getTypeMap() {
		HashMap<String, Class<?>> typeMap = 
			new HashMap<String, Class<?>> (map.size()*4/3);
		for (Iterator<Map.Entry<String, OptInfo>> it = map.entrySet().iterator();
			 it.hasNext();) {
			Map.Entry<String, OptInfo> entry = it.next();
			OptInfo oi = entry.getValue();
			typeMap.put(entry.getKey(), oi.type);
		}
		
		return typeMap;
	}

	/**
	 * Called only by setOption after the new value is stored, so listeners reading Options see the
	 * updated value.
	 */
	private void notifyChange(String key, Object value) {
		for (OptionsListener ol : listeners)
			ol.optionChanged(key, value);
	}
	
	public void addListener(OptionsListener ol) {
		listeners.add(ol);
	}
	
	public void removeListener(OptionsListener ol) {
		listeners.remove(ol);
	}
	
	/**
	 * load and write dereference reader and writer, so each must be set before the matching call.
	 */
	public void setReader(OptionsReader reader) {
		this.reader = reader;
	}

	public void setWriter(OptionsWriter writer) {
		this.writer = writer;
	}

	public void load() {
		reader.read();
	}
	
	/**
	 * Writes every option in constructor order between beginWriting and finishWriting, picking the
	 * writer method by declared type; a type outside the four handled ones is skipped silently.
	 */
	public void write() {
		writer.beginWriting();
		
		for (Iterator<String> it = keyOrder.iterator(); it.hasNext();) {
			String key = it.next();
			OptInfo oi = map.get(key);
			if (oi == null)
				continue;
			if (oi.type == Boolean.class)
				writer.writeBoolean(key, ((Boolean) oi.value).booleanValue());
			else if (oi.type == String.class)
				writer.writeString(key, (String) oi.value);
			else if (oi.type == Integer.class)
				writer.writeInteger(key, ((Integer) oi.value).intValue());
			else if (oi.type == RGBColor.class)
				writer.writeRGB(key, (RGBColor) oi.value);
		}
		
		writer.finishWriting();
	}
	
	/**
	 * Logs unknown keys and returns null, leaving callers to bail out; setOption instead ignores
	 * unknown keys without logging.
	 */
	private OptInfo getOptInfo(String key) {
		OptInfo oi = map.get(key);
		if (oi == null)
			ErrLogger.logerror("Opzione sconosciuta: " + key);
		
		return oi;
	}
	
	/**
	 * The setXField methods overwrite the value with no type check and no listener call; storing a
	 * value of another type makes that key's typed getter throw ClassCastException.
	 */
	public void setStringField(String key, String value) {
		OptInfo oi = getOptInfo(key);
		if (oi == null)
			return;
		oi.value = value;
	}
	
	public void setBooleanField(String key, boolean value) {
		OptInfo oi = getOptInfo(key);
		if (oi == null)
			return;
		oi.value = new Boolean(value);
	}
	
	public void setIntegerField(String key, int value) {
		OptInfo oi = getOptInfo(key);
		if (oi == null)
			return;
		oi.value = new Integer(value);
	}
	
	public void setRGBField(String key, RGBColor value) {
		OptInfo oi = getOptInfo(key);
		if (oi == null)
			return;
		oi.value = value;
	}
	
	/**
	 * Central setter behind all typed setters: an unknown key, mismatched type or equal value
	 * returns quietly, otherwise the value is stored and listeners are notified.
	 */
	public void setOption(String key, Object value) {
		OptInfo oi = map.get(key);
		if (oi == null)
			return;
		
		// Any Number becomes an Integer first, e.g. a Long 5 or a Double 5.9 both become Integer 5
		// before the type test, so only Integer options accept numeric input.
		if (value instanceof Number)
			value = new Integer(((Number) value).intValue());
		// value must not be null, since getClass is called on it; a String sent to an Integer key
		// such as scroll fails this test and is dropped.
		if (value.getClass() != oi.type)
			return;
		
		// Integer, Boolean and String compare by content, so e.g. setScroll(3) on the default
		// value sends no notification.
		if (oi.value.equals(value))
			return;
		
		oi.value = value;
		
		notifyChange(key, value);
	}
	
	/**
	 * Typed getters look the key up directly and cast, relying on the constructor having
	 * registered it; they bypass getOptInfo, so nothing is logged here.
	 */
	public boolean isResetc() {
		return ((Boolean) map.get("resetc").value).booleanValue();
	}
	
	/**
	 * Boolean setters box the value and go through setOption, so listeners fire only when it
	 * differs from the stored one.
	 */
	public void setResetc(boolean value) {
		setOption("resetc", new Boolean(value));
	}
	
	public String getPromptdel() {
		return (String) map.get("promptdel").value;
	}
	
	/**
	 * String setters pass the value unchanged; it must be non-null, since setOption calls getClass
	 * on it.
	 */
	public void setPromptdel(String value) {
		setOption("promptdel", value);
	}
	
	public boolean isLog() {
		return ((Boolean) map.get("log").value).booleanValue();
	}
	
	public void setLog(boolean value) {
		setOption("log", new Boolean(value));
	}
	
	public boolean isGamma() {
		return ((Boolean) map.get("gamma").value).booleanValue();
	}
	
	public void setGamma(boolean value) {
		setOption("gamma", new Boolean(value));
	}
	
	public boolean isMezzalinea() {
		return ((Boolean) map.get("mezzalinea").value).booleanValue();
	}
	
	public void setMezzalinea(boolean value) {
		setOption("mezzalinea", new Boolean(value));
	}
	
	public boolean isAutorep() {
		return ((Boolean) map.get("autorep").value).booleanValue();
	}
	
	public void setAutorep(boolean value) {
		setOption("autorep", new Boolean(value));
	}
	
	public boolean isZiplog() {
		return ((Boolean) map.get("ziplog").value).booleanValue();
	}
	
	public void setZiplog(boolean value) {
		setOption("ziplog", new Boolean(value));
	}
	
	public boolean isOldsc() {
		return ((Boolean) map.get("oldsc").value).booleanValue();
	}
	
	public void setOldsc(boolean value) {
		setOption("oldsc", new Boolean(value));
	}
	
	public String getFixedf() {
		return (String) map.get("fixedf").value;
	}
	
	public void setFixedf(String value) {
		setOption("fixedf", value);
	}
	
	public boolean isSysator() {
		return ((Boolean) map.get("sysator").value).booleanValue();
	}
	
	public void setSysator(boolean value) {
		setOption("sysator", new Boolean(value));
	}
	
	public boolean isImmagini() {
		return ((Boolean) map.get("immagini").value).booleanValue();
	}
	
	public void setImmagini(boolean value) {
		setOption("immagini", new Boolean(value));
	}
	
	/**
	 * Integer getters unbox the stored Integer; setOption converts any Number to Integer, so the
	 * cast holds for values set through it.
	 */
	public int getDefgamma() {
		return ((Integer) map.get("defgamma").value).intValue();
	}
	
	public void setDefgamma(int value) {
		setOption("defgamma", new Integer(value));
	}
	
	public boolean isAutologin() {
		return ((Boolean) map.get("autologin").value).booleanValue();
	}
	
	public void setAutologin(boolean value) {
		setOption("autologin", new Boolean(value));
	}
	
	public boolean isEcho() {
		return ((Boolean) map.get("echo").value).booleanValue();
	}
	
	public void setEcho(boolean value) {
		setOption("echo", new Boolean(value));
	}
	
	public boolean isMidi() {
		return ((Boolean) map.get("midi").value).booleanValue();
	}
	
	public void setMidi(boolean value) {
		setOption("midi", new Boolean(value));
	}
	
	public boolean isWave() {
		return ((Boolean) map.get("wave").value).booleanValue();
	}
	
	public void setWave(boolean value) {
		setOption("wave", new Boolean(value));
	}
	
	public boolean isMp3() {
		return ((Boolean) map.get("mp3").value).booleanValue();
	}
	
	public void setMp3(boolean value) {
		setOption("mp3", new Boolean(value));
	}
	
	public boolean isNoprompt() {
		return ((Boolean) map.get("noprompt").value).booleanValue();
	}
	
	public void setNoprompt(boolean value) {
		setOption("noprompt", new Boolean(value));
	}
	
	public int getScroll() {
		return ((Integer) map.get("scroll").value).intValue();
	}
	
	public void setScroll(int value) {
		setOption("scroll", new Integer(value));
	}
	
	public boolean isIconeatt() {
		return ((Boolean) map.get("iconeatt").value).booleanValue();
	}
	
	public void setIconeatt(boolean value) {
		setOption("iconeatt", new Boolean(value));
	}
	
	public boolean isIconemenu() {
		return ((Boolean) map.get("iconemenu").value).booleanValue();
	}
	
	public void setIconemenu(boolean value) {
		setOption("iconemenu", new Boolean(value));
	}
	
	public boolean isIconeogg() {
		return ((Boolean) map.get("iconeogg").value).booleanValue();
	}
	
	public void setIconeogg(boolean value) {
		setOption("iconeogg", new Boolean(value));
	}
	
	public boolean isIconeper() {
		return ((Boolean) map.get("iconeper").value).booleanValue();
	}
	
	public void setIconeper(boolean value) {
		setOption("iconeper", new Boolean(value));
	}
	
	public boolean isMaiuscole() {
		return ((Boolean) map.get("maiuscole").value).booleanValue();
	}
	
	public void setMaiuscole(boolean value) {
		setOption("maiuscole", new Boolean(value));
	}
	
	public boolean isUnalinea() {
		return ((Boolean) map.get("unalinea").value).booleanValue();
	}
	
	public void setUnalinea(boolean value) {
		setOption("unalinea", new Boolean(value));
	}
	
	public boolean isAcapo() {
		return ((Boolean) map.get("acapo").value).booleanValue();
	}
	
	public void setAcapo(boolean value) {
		setOption("acapo", new Boolean(value));
	}
	
	public boolean isRidmappa() {
		return ((Boolean) map.get("ridmappa").value).booleanValue();
	}
	
	public void setRidmappa(boolean value) {
		setOption("ridmappa", new Boolean(value));
	}
	
	public boolean isMappa3d() {
		return ((Boolean) map.get("mappa3d").value).booleanValue();
	}
	
	public void setMappa3d(boolean value) {
		setOption("mappa3d", new Boolean(value));
	}
	
	public String getProxyhost() {
		return (String) map.get("proxyhost").value;
	}
	
	public void setProxyhost(String value) {
		setOption("proxyhost", value);
	}
	
	/**
	 * The port is kept as a String like proxyhost, not an Integer, so a numeric value given to
	 * setOption fails the type test and is dropped.
	 */
	public String getProxyport() {
		return (String) map.get("proxyport").value;
	}
	
	public void setProxyport(String value) {
		setOption("proxyport", value);
	}
	
	public String getDescfont() {
		return (String) map.get("descfont").value;
	}
	
	public void setDescfont(String value) {
		setOption("descfont", value);
	}
	
	public int getDescsize() {
		return ((Integer) map.get("descsize").value).intValue();
	}
	
	public void setDescsize(int value) {
		setOption("descsize", new Integer(value));
	}
	
	public boolean isAutoconn() {
		return ((Boolean) map.get("autoconn").value).booleanValue();
	}
	
	public void setAutoconn(boolean value) {
		setOption("autoconn", new Boolean(value));
	}
	
	public boolean isAutofaq() {
		return ((Boolean) map.get("autofaq").value).booleanValue();
	}
	
	public void setAutofaq(boolean value) {
		setOption("autofaq", new Boolean(value));
	}
	
	/**
	 * cmddim, consoledim and faqdim are Integer options; a Number of any width is narrowed to int
	 * by setOption.
	 */
	public int getCmddim() {
		return ((Integer) map.get("cmddim").value).intValue();
	}
	
	public void setCmddim(int value) {
		setOption("cmddim", new Integer(value));
	}
	
	public int getConsoledim() {
		return ((Integer) map.get("consoledim").value).intValue();
	}
	
	public void setConsoledim(int value) {
		setOption("consoledim", new Integer(value));
	}
	
	public int getFaqdim() {
		return ((Integer) map.get("faqdim").value).intValue();
	}
	
	public void setFaqdim(int value) {
		setOption("faqdim", new Integer(value));
	}
	
	public int getLdtmin() {
		return ((Integer) map.get("ldtmin").value).intValue();
	}
	
	public void setLdtmin(int value) {
		setOption("ldtmin", new Integer(value));
	}
	
	public boolean isDisegnabottoni() {
		return ((Boolean) map.get("disegnabottoni").value).booleanValue();
	}
	
	public void setDisegnabottoni(boolean value) {
		setOption("disegnabottoni", new Boolean(value));
	}
	
	public boolean isEdhist() {
		return ((Boolean) map.get("edhist").value).booleanValue();
	}
	
	public void setEdhist(boolean value) {
		setOption("edhist", new Boolean(value));
	}
	
	/**
	 * The key contains a caret, so the accessor spells it Stato_2; map lookups must use the
	 * literal key stato^2.
	 */
	public boolean isStato_2() {
		return ((Boolean) map.get("stato^2").value).booleanValue();
	}
	
	public void setStato_2(boolean value) {
		setOption("stato^2", new Boolean(value));
	}
	
	public boolean isAutoldt() {
		return ((Boolean) map.get("autoldt").value).booleanValue();
	}
	
	public void setAutoldt(boolean value) {
		setOption("autoldt", new Boolean(value));
	}
	
	/**
	 * Kept as a single String, default "500,300", with no parsing in this class.
	 */
	public String getStoriadim() {
		return (String) map.get("storiadim").value;
	}
	
	public void setStoriadim(String value) {
		setOption("storiadim", value);
	}
	
	/**
	 * RGBColor getters return the stored reference, not a copy.
	 */
	public RGBColor getCmdbg() {
		return (RGBColor) map.get("cmdbg").value;
	}
	
	/**
	 * setOption detects unchanged colors through RGBColor.equals, so whether resetting a color
	 * notifies listeners depends on that method.
	 */
	public void setCmdbg(RGBColor value) {
		setOption("cmdbg", value);
	}
	
	public RGBColor getOcolor() {
		return (RGBColor) map.get("ocolor").value;
	}
	
	public void setOcolor(RGBColor value) {
		setOption("ocolor", value);
	}
	
	public RGBColor getMcolor() {
		return (RGBColor) map.get("mcolor").value;
	}
	
	public void setMcolor(RGBColor value) {
		setOption("mcolor", value);
	}
	
	public RGBColor getCmdfg() {
		return (RGBColor) map.get("cmdfg").value;
	}
	
	public void setCmdfg(RGBColor value) {
		setOption("cmdfg", value);
	}
	
	public String getMidicmd() {
		return (String) map.get("midicmd").value;
	}
	
	public void setMidicmd(String value) {
		setOption("midicmd", value);
	}
	
	public String getWavcmd() {
		return (String) map.get("wavcmd").value;
	}
	
	public void setWavcmd(String value) {
		setOption("wavcmd", value);
	}
	
	public String getMp3cmd() {
		return (String) map.get("mp3cmd").value;
	}
	
	public void setMp3cmd(String value) {
		setOption("mp3cmd", value);
	}
	
	public boolean isUsetgsound() {
		return ((Boolean) map.get("usetgsound").value).booleanValue();
	}
	
	public void setUsetgsound(boolean value) {
		setOption("usetgsound", new Boolean(value));
	}
	
	/**
	 * wavdevice, mididevice and soundbank are plain String options, read and set like the other
	 * String options.
	 */
	public String getWavdevice() {
		return (String) map.get("wavdevice").value;
	}
	
	public void setWavdevice(String value) {
		setOption("wavdevice", value);
	}
	
	public String getMididevice() {
		return (String) map.get("mididevice").value;
	}
	
	public void setMididevice(String value) {
		setOption("mididevice", value);
	}
	
	public String getSoundbank() {
		return (String) map.get("soundbank").value;
	}
	
	public void setSoundbank(String value) {
		setOption("soundbank", value);
	}
	
	public boolean isVmod() {
		return ((Boolean) map.get("vmod").value).booleanValue();
	}
	
	/**
	 * Last option declared, so write emits it last.
	 */
	public void setVmod(boolean value) {
		setOption("vmod", new Boolean(value));
	}
}
