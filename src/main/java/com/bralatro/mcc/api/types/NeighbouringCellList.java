/*
 * Holds neighbouring cells in a copy-on-write list and renders them either as one semicolon-joined
 * string or as a JSON array of each cell's own JSON object. Both renderings iterate while holding
 * a lock on the list.
 */
package com.bralatro.mcc.api.types;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class NeighbouringCellList extends CopyOnWriteArrayList<NeighbouringCell> {

    private static final long serialVersionUID = -8140212195420684791L;

    public NeighbouringCellList() {
    }

    /**
     * Builds each entry with NeighbouringCell's copy constructor, so this list holds new cell
     * objects rather than the source list's instances.
     */
    public NeighbouringCellList(NeighbouringCellList neighbourCellList) {
        for (NeighbouringCell neighbourCell : neighbourCellList) {
            this.add(new NeighbouringCell(neighbourCell));
        }
    }

    @Override
    public String toString() {
        synchronized (this) {
            String str = "";

            int count = 0;
            for (NeighbouringCell neighbourCell : this) {
                // The separator goes before every cell but the first, so there is no trailing ';'
                // and an empty list yields an empty string.
                if (count > 0) {
                    str += ";";
                }

                str += neighbourCell.toString();

                count++;
            }

            return str;
        }
    }

    public JSONArray toJsonArray() {
        synchronized (this) {
            JSONArray jsonArray = new JSONArray();

            for (NeighbouringCell neighbourCell : this) {
                jsonArray.put(neighbourCell.toJsonObject());
            }

            return jsonArray;
        }
    }

}
