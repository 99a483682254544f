/*
 * Shows a flat, scrollable list built from a map of sections, where each section contributes one
 * header row followed by its items. Every position-based method (getCount, getItem,
 * getItemViewType, getView) walks the map's keys in iteration order, taking one slot for the
 * header plus one per item. Subclasses supply the header and item views. The add, update and
 * delete methods change the shared map, and most of them call notifyDataSetChanged so the list
 * redraws.
 */
package com.tortenor.inotify;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortenor.inotify.common.UpdatableItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generic Adapter that displays groups of items, each preceded by a section header
 * 
 * @param <S> Section type
 * @param <T> Item type
 */
public abstract class SectionedAdapter<S extends Comparable<S>, T extends UpdatableItem<T>> extends BaseAdapter {
	/**
	 * Header rows report view type 0 and item rows report type 1, which matches the two types
	 * declared by getViewTypeCount.
	 */
	private static int TYPE_SECTION_HEADER = 0;

	protected abstract View getHeaderView(S caption, int index, View convertView, ViewGroup parent);

	protected abstract View getItemView(S section, int index, View convertView, ViewGroup parent);
	
	/**
	 * Throws a NullPointerException for a section that has never been added.
	 */
	protected int getItemsCount(S key) {
		return sections.get(key).size();
	}

	/**
	 * Replaces any list already stored under an equal key, and does not notify observers.
	 */
	public void addSection(S caption, List<T> items) {
		sections.put(caption, items);
	}
	
	/**
	 * Position 0 of each section is its header key, and positions 1..size map to list index
	 * position-1. For example, with sections A(2 items) and B(3 items), i=4 skips A (4-2-1=1),
	 * then returns B's item at index 0.
	 */
	public Object getItem(int i) {

		Iterator<S> it = sections.keySet().iterator();
		Object value = null;
		while (it.hasNext()) {
			S key = it.next();
			if (i == 0) {
				return key;
			} else {
				final int sectionSize = sections.get(key).size();
				if (i <= sectionSize) {
					value = sections.get(key).get(i - 1);
					break;
				} else {
					i = i - sectionSize - 1;
				}
			}
		}
		return value;
	}

	/**
	 * The index here is within the section's own list and has no header offset.
	 */
	public Object getItem(S section, int i) {
		return sections.get(section).get(i);
	}

	/**
	 * For example, A(2) and B(3) give 3+4=7 rows.
	 */
	public int getCount() {
		int total = 0;
		for (S section : sections.keySet()){
			// Number of section items +1 for header
			total += sections.get(section).size() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Returns -1 when the position lies beyond every section.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = -1;
		for (S section : sections.keySet()) {
			if (position == 0) {
				type = TYPE_SECTION_HEADER;
				break;
			} else {
				int size = sections.get(section).size() + 1;
				if (position < size) {
					type = 1;
					break;
				} else {
					position = position - size;
				}
			}
		}

		return type;
	}

	public boolean areAllItemsSelectable() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * The header index passed to getHeaderView counts the sections skipped before this one. The
	 * item index is position-1 within the section.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		Iterator<S> it = sections.keySet().iterator();
		int idx = 0;
		while (it.hasNext()) {
			S section = it.next();
			if (position == 0) {
				v = getHeaderView(section, idx, convertView, parent);
				break;
			} else {
				int size = sections.get(section).size() + 1;
				if (position < size) {
					v = getItemView(section, position - 1, convertView, parent);
					break;
				} else {
					position = position - size;
					idx++;
				}
			}
		}

		return v;
	}
	
	/**
	 * Get item view based on item
	 * @param item Item coming from underlying sections
	 * @return View associated with that item
	 */
	public View getView(T item) {
		// Returns the view for the first item that compares equal to the argument. For example,
		// A(2) and B(3) with a match at B index 1 give c=3 and position 3+1+1=5. A fresh view is
		// built because convertView and parent are null.
		int c = 0;
		Iterator<S> it = sections.keySet().iterator();
		while(it.hasNext()) {
			S key = it.next();
			int size = sections.get(key).size();
			for(int idx = 0; idx < size; idx++) {
				if(sections.get(key).get(idx).compareTo(item) == 0) {
					return getView(c+idx+1, null, null);
				}
			}
			// Section items plus its header
			c += size + 1;
		}
		
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean isSectionHeaderType(int position) {
		return getItemViewType(position) == TYPE_SECTION_HEADER;
	}

	/**
	 * Adds item under given section, if the section does not exist, it will create it
	 * 
	 * @param section Section to which this item belongs to
	 * @param data Item
	 */
	public void addItem(S section, T data) {
		// Creates the section on first use, then inserts the item at the front, so getFirstItem
		// returns the most recently added item.
		List<T> listData = null;
		if(sections.get(section) == null) {
			listData = new ArrayList<T>();
			sections.put(section, listData);
		}else {
			listData = sections.get(section);
		}
		listData.add(0, data);
		notifyDataSetChanged();
	}
	
	/**
	 * Clears all the items and sections
	 */
	public void clear() {
		// Does not notify observers; refresh() does that.
		sections.clear();
	}

	public List<T> getAllItems() {
		List<T> returnValue = new ArrayList<T>();
		for(S key : sections.keySet()) {
			returnValue.addAll(sections.get(key));
		}
		
		return returnValue;
	}

	/**
	 * Maps each section key to its items. Because this is a HashMap, row order follows its key
	 * iteration order, not the Comparable order of S.
	 */
	private Map<S, List<T>> sections = new HashMap<S, List<T>>();

	/**
	 * Only the first item that compares equal is updated in place, and observers are notified only
	 * when a match was found.
	 */
	public void updateItem(T item) {
		boolean dataUpdated = false;
		for(S key : sections.keySet()) {
			for(T temp : sections.get(key)) {
				if(temp.compareTo(item) == 0) {
					temp.update(item);
					dataUpdated = true;
					break;
				}
			}
			
			if(dataUpdated) {
				break;
			}
		}
		
		if(dataUpdated) {
			notifyDataSetChanged();
		}
	}

	public void deleteItem(T item) {
		boolean dataUpdated = false;
		Iterator<S> itr = sections.keySet().iterator();
		// Any section left empty among those visited before the match is removed, along with its
		// header row.
		while(itr.hasNext()) {
			S key = itr.next();
			Iterator<T> updatableItr = sections.get(key).iterator();
			while(updatableItr.hasNext()) {
				T temp = updatableItr.next();
				if(temp.compareTo(item) == 0) {
					updatableItr.remove();
					dataUpdated = true;
					break;
				}
			}
			
			if(sections.get(key).size() == 0) {
				itr.remove();
			}
			
			if(dataUpdated) {
				break;
			}
		}
		
		if(dataUpdated) {
			notifyDataSetChanged();
		}
	}

	public void removeSection(S section) {
		sections.remove(section);
		notifyDataSetChanged();
	}

	/**
	 * Only notifies observers when some key compares equal to the argument; the map itself is not
	 * changed.
	 */
	public void updateSection(S oldSection) {
		boolean sectionUpdated = false;
		Iterator<S> itr = sections.keySet().iterator();
		while(itr.hasNext()) {
			S section = itr.next();
			if(section.compareTo(oldSection) == 0) {
				sectionUpdated = true;
				break;
			}
		}
		
		if(sectionUpdated) {
			notifyDataSetChanged();
		}
	}

	public void refresh() {
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	/**
	 * Throws if the section is absent or its list is empty.
	 */
	public T getFirstItem(S section) {
		return sections.get(section).get(0);
	}
}
