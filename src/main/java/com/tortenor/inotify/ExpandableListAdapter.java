/*
 * Adapter base for an ExpandableListView that holds groups plus a parallel list of child lists,
 * where children[i] belongs to groups[i]. Items count as equal when compareTo returns 0, as
 * defined by UpdatableItem. Each mutator keeps the two lists aligned and calls
 * notifyDataSetChanged only when it changed something. Subclasses supply the row views.
 */
package com.tortenor.inotify;

import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.tortenor.inotify.common.UpdatableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ExpandableListAdapter<G extends UpdatableItem<G>, C extends UpdatableItem<C>>
		extends BaseExpandableListAdapter {

	/**
	 * Stored as given, not copied, so changes the caller makes to these lists show in the adapter.
	 */
	protected List<G> groups;
	protected List<List<C>> children;

	public ExpandableListAdapter(ExpandableListView expandableListView,
			List<G> groups, List<List<C>> children) {
		super();
		this.groups = groups;
		this.children = children;
	}

	public Object getItem(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	public boolean areAllItemsSelectable() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * A child already in its group is ignored, with no notify. Otherwise it joins the matching
	 * group and the group is re-sorted with the item's comparator; with no matching group, a new
	 * group is appended holding just this child. Example: groups [A], children [[x]]; addItem(B,
	 * y) gives [A, B] and [[x], [y]].
	 */
	public void addItem(G group, C item) {
		boolean isAdded = false;
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).compareTo(group) == 0) {
				for (int j = 0; j < children.get(i).size(); j++) {
					if (children.get(i).get(j).compareTo(item) == 0) {
						return;
					}
				}
				children.get(i).add(0, item);
				Collections.sort(children.get(i), item.getComparator());
				isAdded = true;
				break;
			}
		}

		if (!isAdded) {
			groups.add(group);
			List<C> childs = new ArrayList<C>();
			childs.add(item);
			children.add(childs);
			isAdded = true;

		}

		if (isAdded) {
			notifyDataSetChanged();
		}

	}

	public List<C> getAllItems() {
		List<C> items = new ArrayList<C>();
		// Bounded by both sizes so that lists of unequal length don't throw.
		for (int i = 0; i < groups.size() && i < children.size(); i++) {
			items.addAll(children.get(i));

		}
		return items;
	}

	public void updateItem(C item) {
		boolean isUpdated = false;
		for (int i = 0; i < groups.size() && i < children.size(); i++) {
			// This break leaves only the current group, so the first match in every group is
			// updated.
			for (int j = 0; j < children.get(i).size(); j++) {
				if (children.get(i).get(j).compareTo(item) == 0) {
					children.get(i).get(j).update(item);
					isUpdated = true;
					break;
				}
			}

		}
		if (isUpdated) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes the first matching child; a group left empty is dropped together with its child list
	 * at the same index, keeping the two lists aligned.
	 */
	public void deleteItem(C item) {
		boolean isRemoved = false;
		int groupIndex = -1;
		for (int i = 0; i < groups.size() && i < children.size(); i++) {
			Iterator<C> iterator = children.get(i).iterator();
			while (iterator.hasNext()) {
				C child = iterator.next();
				if (child.compareTo(item) == 0) {
					iterator.remove();
					isRemoved = true;
					groupIndex = i;
					break;
				}
			}

			if (isRemoved) {
				break;
			}
		}
		if (isRemoved) {
			if (children.get(groupIndex).size() == 0) {
				children.remove(groupIndex);
				groups.remove(groupIndex);

			}

			notifyDataSetChanged();
		}

	}

	public void removeGroup(G group) {
		boolean isRemoved = false;

		// i follows the iterator's position, so children.remove(i) drops the child list paired
		// with the removed group.
		int i = 0;
		Iterator<G> iterator = groups.iterator();
		while (iterator.hasNext()) {
			G current = iterator.next();
			if (current.compareTo(group) == 0) {
				children.remove(i);
				iterator.remove();
				isRemoved = true;
				break;
			}
			i++;
		}
		if (isRemoved) {
			notifyDataSetChanged();
		}

	}

	public void updateGroup(G group) {
		boolean isUpdated = false;
		// Has no break, so every matching group is updated.
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).compareTo(group) == 0) {
				groups.get(i).update(group);
				isUpdated = true;
			}
		}
		if (isUpdated) {
			notifyDataSetChanged();
		}

	}

	public void updateGroupChildren(G group, List<C> childs) {
		boolean isUpdated = false;
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).compareTo(group) == 0) {
				List<C> groupChildren = children.get(i);
				// Refills the existing list object rather than replacing it, and only for the
				// first matching group.
				groupChildren.clear();
				groupChildren.addAll(childs);
				isUpdated = true;
				break;
			}
		}
		if (isUpdated) {
			notifyDataSetChanged();
		}

	}

	public void refresh() {
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	@Override
	public C getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Example: group 0, child 5 gives 1005.
		return groupPosition + 1000 + childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 for a group index that has no child list.
		return children.size() > groupPosition ? children.get(groupPosition)
				.size() : 0;
	}

	@Override
	public G getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
