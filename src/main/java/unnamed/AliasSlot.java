/*
 * An item that stands in for another item of a scope. It copies the target's label, sort key and
 * expanded flag once at construction, and passes remove and rename on to the target.
 * toggleExpanded sets the same expanded value on every item, root, lead and tail item that has
 * this label in each scope of the shared vector, then toggles this slot itself. isFolder and kind
 * both come from the rank.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;

public final class AliasSlot extends Item {

    /**
     * The item that remove and rename act on; the no-argument constructor sets it to null.
     */
    private Item target;
    /**
     * A positive rank makes the slot a folder; kind adds it to 0x7F0000, so rank 3 gives 0x7F0003.
     */
    private int rank;

    static {
        CalraRel.classLoaded("p");
    }

    public AliasSlot(Scope parent, Item target, int rank) {
        super(parent);
        this.rank = rank;
        this.target = target;
        // The sort key, label and expanded flag are copies taken once from the target at
        // construction.
        this.sortKey = Utils.sortKey(target.label);
        this.label = target.label;
        this.expanded = target.expanded;
    }

    public AliasSlot() {
        super(null);
        this.target = null;
    }

    public final int remove() {
        return this.target.remove();
    }

    public final int rename(String name) {
        return this.target.rename(name);
    }

    public final int toggleExpanded() {
        String name = null;
        // Both branches differ only in the value they write: false when this slot is expanded,
        // true when it is collapsed. So every copy matches before super flips this slot.
        if (this.expanded) {
            name = this.label;
            Vector scopes = Utils.getVector(0x44D);
            for (int i = 0, count = scopes.size(); i < count; i++) {
                Scope scope = (Scope) scopes.elementAt(i);
                String target = name;

                // Only label equality is tested, so items with the same label in any scope change
                // together.
                for (int j = scope.items.size() - 1; j >= 0; j--) {
                    Item item = scope.itemAt(j);
                    if (target.equals(item.label)) {
                        item.expanded = false;
                    }
                }

                if (target.equals(scope.root.label)) {
                    scope.root.expanded = false;
                }

                if (target.equals(scope.leadItem.label)) {
                    scope.leadItem.expanded = false;
                }

                // tailItem is checked for null; root and leadItem are read without a check.
                if (scope.tailItem != null && target.equals(scope.tailItem.label)) {
                    scope.tailItem.expanded = false;
                }
            }
        } else {
            name = this.label;
            Vector scopes = Utils.getVector(0x44D);
            for (int i = 0, count = scopes.size(); i < count; i++) {
                Scope scope = (Scope) scopes.elementAt(i);
                String target = name;

                for (int j = scope.items.size() - 1; j >= 0; j--) {
                    Item item = scope.itemAt(j);
                    if (target.equals(item.label)) {
                        item.expanded = true;
                    }
                }

                if (target.equals(scope.root.label)) {
                    scope.root.expanded = true;
                }

                if (target.equals(scope.leadItem.label)) {
                    scope.leadItem.expanded = true;
                }

                if (scope.tailItem != null && target.equals(scope.tailItem.label)) {
                    scope.tailItem.expanded = true;
                }
            }
        }

        return super.toggleExpanded();
    }

    public final boolean isFolder() {
        return this.rank > 0;
    }

    public final int kind() {
        return this.rank + 0x7F0000;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("p");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
