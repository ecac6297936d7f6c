package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.server.services.field.FolderLayoutDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FieldLayout {
	
	private Collection<Section> mSections = new ArrayList<Section>();
	
	/**
	 * Adapt from FolderLayout format
	 * 
	 * @param folderLayout
	 */
	public FieldLayout(List<FolderLayoutDO> folderLayout) {
		// The list must hold at least one item. Items are read in order: a section separator opens
		// a new section, a column separator opens a new column in the current section, and
		// anything else goes into the current column.
		Section currentSection = null;
		Column currentColumn = null;
		
		// If first layout item is not a section separator, we have an unlabeled section to add
		// before we begin looping through all layout items.
		if (!"sectionSeparator".equals((folderLayout.get(0)).getFieldName())) {
			currentSection = new Section();
			currentSection.setLabeled(false);
			mSections.add(currentSection);
		}
		// From here on currentSection is never null, because either the unlabeled section was
		// created or the first item is a section separator.
		for (int i=0;i<folderLayout.size();i++) {
			FolderLayoutDO fl = folderLayout.get(i);
			if ("sectionSeparator".equals(fl.getFieldName())) {
        		// Section separator
        		currentSection = new Section();
        		currentSection.setLabel(fl.getFieldLabel());
        		mSections.add(currentSection);
        		// Reset column when starting new section
        		currentColumn = null;
        	} else if ("columnSeparator".equals(fl.getFieldName())) {
        		// Column separator
        		currentColumn = new Column();
        		currentColumn.setLabel(fl.getFieldLabel());
        		// A column separator resets nothing else; the items after it fill this column
        		// until the next column or section separator.
        		currentSection.getColumns().add(currentColumn);
        	} else {
        		// Field or Row separator
        		// Potentially need to start an unlabeled column
        		if (currentColumn == null) {
        			currentColumn = new Column();
        			currentColumn.setLabeled(false);
        			currentSection.getColumns().add(currentColumn);
        		}
        		// Row separators are stored as NameAndLabel entries just like fields and are told
        		// apart only by their name.
        		NameAndLabel nal = new NameAndLabel();
        		nal.setLabel(fl.getFieldLabel());
        		nal.setName(fl.getFieldName());
        		currentColumn.getFieldOrRowSeparator().add(nal);
        	}
		}
	}
	
	public int getNumSections() {
		return mSections.size();
	}
	
	public Collection<Section> getSections() {
		return mSections;
	}
	
	/**
	 * Section in field layout -- contains one or more columns.
	 */
	public static class Section {
		/**
		 * A section created without setLabel stays unlabeled with an empty label.
		 */
		private boolean mLabeled = false;
		private String mLabel = "";
		private Collection<Column> mColumns = new ArrayList<Column>();
		
		public boolean isLabeled() {
			return mLabeled;
		}
		public void setLabeled(boolean labeled) {
			mLabeled = labeled;
		}
		public String getLabel() {
			return mLabel;
		}
		public void setLabel(String label) {
			// Setting a null label marks the section as not labeled, any other
			// label marks it as labeled.
			mLabeled = (label != null);
			mLabel = label;
		}
		public Collection<Column> getColumns() {
			return mColumns;
		}
		public int getNumColumns() {
			return mColumns.size();
		}
	}
	
	/**
	 * Individual column in field layout.
	 */
	public static class Column {
		
		private boolean mLabeled = false;
		private String mLabel = "";
		/**
		 * Field or row separator items.
		 */
		private Collection<NameAndLabel> mFOR = new ArrayList<NameAndLabel>();
		
		public boolean isLabeled() {
			return mLabeled;
		}
		public void setLabeled(boolean labeled) {
			mLabeled = labeled;
		}
		public String getLabel() {
			return mLabel;
		}
		public void setLabel(String label) {
			// Setting a null label marks the column as not labeled, any other
			// label marks it as labeled.
			mLabeled = (label != null);
			mLabel = label;
		}
		public Collection<NameAndLabel> getFieldOrRowSeparator() {
			return mFOR;
		}	
	}
	
	/**
	 * Holds name and label for a field or row separator item.
	 */
	public static class NameAndLabel {
		private String mName;
		private String mLabel;
		public String getName() {
			return mName;
		}
		public void setName(String name) {
			mName = name;
		}
		public String getLabel() {
			return mLabel;
		}
		public void setLabel(String label) {
			mLabel = label;
		}
	}	
}
