/*
 * Keeps an ordered list of banners in the shared vector under config key 1105, each with an icon,
 * text, id, width and x position. initDefaults puts a new vector there and adds the id-4 banner
 * first, so it sits in slot 0 where replace overwrites it; depending on two flags it also adds ids
 * 36 and 6. Every add, replace and find re-runs layout, which measures each banner, shrinks widths
 * when their sum reaches the available width, and assigns x positions left to right from 20.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

public final class Banner {
   private int id;
   public int iconId;
   public String text;
   public int width;
   public int x;

   private Banner(int iconId, String text, int id) {
      this.iconId = iconId;
      this.text = text;
      this.id = id;
      Painter painter = Utils.getFont(1);
      this.width = Painter.iconWidth(iconId) + painter.textWidth(text);
   }

   /**
    * Takes one pixel off while the width is above 24 and returns what it took, so repeated calls
    * stop at 24 and callers can subtract the result from a running total.
    */
   private final int shrink() {
      if (this.width > 24) {
         --this.width;
         return 1;
      } else {
         return 0;
      }
   }

   public static final void initDefaults() {
      Utils.setConfig(1105, new Vector());
      add(158, Utils.getString(877), 4);
      if (Utils.getFlag(67)) {
         add(242, Utils.getString(869), 36);
      }

      if (Utils.getFlag(68)) {
         add(265, Utils.getString(870), 6);
      }

   }

   public static final void replace(int unused, int iconId, String text) {
      Banner current;
      if ((current = find(4)).iconId != iconId || current.text != text) {
         Utils.getVector(1105).setElementAt(new Banner(iconId, text, 4), 0);
         layout();
         Utils.setConfig(1258, 1);
      }

   }

   private static void add(int iconId, String text, int id) {
      Utils.getVector(1105).addElement(new Banner(iconId, text, id));
      layout();
   }

   /**
    * Returns the id found offset places away from the given one, wrapping round; with three
    * banners and a match at index 2, offset 1 gives (2+1+3)%3 = 0 and offset -1 gives 1. An
    * unknown id comes back unchanged.
    */
   public static final int findOffset(int id, int offset) {
      Vector banners;
      int size;
      for(int i = (size = (banners = Utils.getVector(1105)).size()) - 1; i >= 0; --i) {
         if (((Banner)banners.elementAt(i)).id == id) {
            return ((Banner)banners.elementAt((i + offset + size) % size)).id;
         }
      }

      return id;
   }

   public static final void ensureHelp() {
      removeDefault();
      if (find(36) == null) {
         add(242, Utils.getString(869), 36);
      }

   }

   public static final void ensureAbout() {
      removeDefault();
      if (find(6) == null) {
         add(265, Utils.getString(870), 6);
      }

   }

   private static final void removeDefault() {
      replace(4, 158, Utils.getString(877));
   }

   /**
    * A hit also stores its index under config key 1263, which layout treats as the selected banner
    * shrunk last, and re-lays out before returning.
    */
   public static final Banner find(int id) {
      Vector banners;
      for(int i = (banners = Utils.getVector(1105)).size() - 1; i >= 0; --i) {
         if (((Banner)banners.elementAt(i)).id == id) {
            Utils.setConfig(1263, i);
            layout();
            return (Banner)Utils.getVector(1105).elementAt(i);
         }
      }

      return null;
   }

   private static final void layout() {
      Vector banners;
      int count = (banners = Utils.getVector(1105)).size();
      int x = 20;
      int total = 0;

      Banner banner;
      for(int i = 0; i < count; total += banner.width) {
         banner = (Banner)banners.elementAt(i);
         Painter painter = Utils.getFont(1);
         banner.width = Painter.iconWidth(banner.iconId) + 10 + painter.textWidth(banner.text);
         banner.x = x;
         x += banner.width;
         ++i;
      }

      int limit;
      // Example: three banners totalling 300 against a limit of 280, one of them selected; each
      // round trims two pixels, so after eleven rounds the total is 278 and the loop stops.
      if (total >= (limit = Utils.getInt(1346) - 20)) {
         int selected = Utils.getInt(1263);

         boolean shrunk;
         do {
            shrunk = false;

            for(int i = 0; i < count; ++i) {
               int step;
               if (i != selected && (step = ((Banner)banners.elementAt(i)).shrink()) != 0) {
                  total -= step;
                  shrunk = true;
               }
            }
         } while(shrunk && total >= limit);

         int step;
         // The selected banner loses width only if trimming the others down to 24 was not enough.
         while(total >= limit && 0 != (step = ((Banner)banners.elementAt(selected)).shrink())) {
            total -= step;
         }
      }

      x = 20;

      for(int i = 0; i < count; ++i) {
         (banner = (Banner)banners.elementAt(i)).x = x;
         x += banner.width;
      }

   }

   static {
      CalraRel.classLoaded("v");
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("v");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
