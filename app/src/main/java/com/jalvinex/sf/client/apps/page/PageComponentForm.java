package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.client.apps.sfmain.ViewProjectData;
import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.server.common.pce.ComponentVisibility;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * This struct form is to specify the inputs in creating/editing a page component.
 */
public class PageComponentForm extends SfValidatorForm {
    /**
     * Changing this value stops previously serialized instances of the form from deserializing.
     */
    private static final long serialVersionUID = 9204508215638029796L;

    /**
     * The title of the page component
     */
    private String mCompTitle;

    /**
     * Holds the html contents of the component.
     */
    private String mCompContents;

    private String mCompId;

    /**
     * The type of the page component
     */
    private String mCompType;

    /**
     * The selected document folder
     */
    private String mSelectedDocumentFolder;

    /**
     * The visibility of the page component
     */
    private int mCompVisibility;

    /**
     * The location of the page component
     */
    private boolean mCompLocation;

    /**
     * A list of the selected tracker searches
     */
    private String[] mSelectedTrackerSearches;

    /**
     * The ids of the selected tracker searches
     */
    private String mSelectedTrackerSearchIds;

    /**
     * How many display rows
     */
    private String mDisplayRows;

    /**
     * Wiki topic selected for Wiki page component
     */
    private String mWikiTopic;

    /**
     * The number of Sub Projects Property
     */
    private String mNumberOfSubprojects;

    /**
     * The Integrated App Selection Drop Down Selected Text
     */
    private String mSelectedIntegratedAppText;

    /**
     * The Integrated App Selection Drop Down Selected Value
     */
    private String[] mSelectedIntegratedAppSelect;

    /**
     * The Number of PCE Search Results
     */
    private String mNumberOfPCEResults;

    /**
     * The Populated Integrated App Selection
     */
    private String[] mPopulateIntAppSelect;

    /**
     * Number of charts Property
     */
    private int mNumCharts;

    /**
     * There are three fixed chart slots, numbered 1 to 3. Each has a type, a label and a source,
     * and reset clears all of them.
     */
    private String mChartType1;
    private String mChartType2;
    private String mChartType3;
    private String mChartLabel1;
    private String mChartLabel2;
    private String mChartLabel3;
    private String mChartSource1;
    private String mChartSource2;
    private String mChartSource3;

    /**
     * @return The Populated Integrated App Selection
     */
    public String[] getPopulateIntAppSelect() {
        return mPopulateIntAppSelect;
    }

    /**
     * Sets The Populated Integrated App Selection
     * @param populateIntAppSelect Populated Integrated App Selection
     */
    public void setPopulateIntAppSelect(String[] populateIntAppSelect) {
        mPopulateIntAppSelect = populateIntAppSelect;
    }

    /**
     * @return The Number of PCE Search Results
     */
    public String getNumberOfPCEResults() {
        return mNumberOfPCEResults;
    }

    /**
     * Sets The Number of PCE Search Results
     * @param numberOfPCEResults The Number of PCE Search Results
     */
    public void setNumberOfPCEResults(String numberOfPCEResults) {
        mNumberOfPCEResults = numberOfPCEResults;
    }

    /**
     * @return The Integrated App Selection Drop Down Selected Text
     */
    public String getSelectedIntegratedAppText() {
        return mSelectedIntegratedAppText;
    }

    /**
     * Sets The Integrated App Selection Drop Down Selected Text
     * @param selectedIntegratedAppText Integrated App Selection Drop Down Selected Text
     */
    public void setSelectedIntegratedAppText(String selectedIntegratedAppText) {
        mSelectedIntegratedAppText = selectedIntegratedAppText;
    }

    /**
     * @return The Integrated App Selection Drop Down Selected Value
     */
    public String[] getSelectedIntegratedAppSelect() {
        return mSelectedIntegratedAppSelect;
    }

    /**
     * Sets The Integrated App Selection Drop Down Selected Value
     * @param selectedIntegratedAppSelect Integrated App Selection Drop Down Selected Value
     */
    public void setSelectedIntegratedAppSelect(String[] selectedIntegratedAppSelect) {
        mSelectedIntegratedAppSelect = selectedIntegratedAppSelect;
    }

    // Setters and Getters
    public String getTitle() {
        return mCompTitle;
    }

    public void setTitle(String title) {
        this.mCompTitle = title;
    }

    public String getType() {
        return mCompType;
    }

    public void setType(String type) {
        this.mCompType = type;
    }

    /**
     * Defaults to true in reset.
     */
    public boolean getLocation() {
        return mCompLocation;
    }

    public void setLocation(boolean location) {
        this.mCompLocation = location;
    }

    /**
     * Reset the form
     * @param request The servlet request
     * @param mapping The action mapping
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // The base reset runs first so that the defaults below win over whatever it sets. Struts
        // calls reset before it copies request parameters, so any submitted parameter overrides
        // these defaults.
        super.reset(mapping, request);

        setTitle("Initial");
        setLocation(true);
        setType("html");
        setDisplayRows("50");
        // The ids default to an empty string, not null.
        setSelectedTrackerSearchesIds("");
        setNumberOfSubprojects("5");
        // This is null when the request carries no "selectedFolder" attribute.
        setSelectedDocumentFolder((String) request.getAttribute("selectedFolder"));
        // This writes the same field that the restricted-visibility accessors use.
        setDefaultVisibility(getDefaultVisibilityOption().getCode());

        // These attributes feed the view. They are read from ViewProjectData, not from this form's
        // fields.
        request.setAttribute("visibilitySet", getVisibilitySet());
        request.setAttribute("defaultVisib", getDefaultVisibilityOption());
        request.setAttribute("currentInheritVisib", getInheritedVisibilityFromPage());
        // The chart count goes back to 0 and every slot is cleared, so no chart value survives
        // unless the request supplies it.
        setNumCharts(0);
        setChartType1(null);
        setChartType2(null);
        setChartType3(null);
        setChartLabel1(null);
        setChartLabel2(null);
        setChartLabel3(null);
        setChartSource1(null);
        setChartSource2(null);
        setChartSource3(null);
    }

    /**
     * @return The contents of the html component
     */
    public String getContents() {
        return mCompContents;
    }

    /**
     * Sets the contents of the component
     * @param compContents  html contents
     */
    public void setContents(String compContents) {
        this.mCompContents = compContents;
    }

    /**
     * @return The component id
     */
    public String getComponentId() {
        return mCompId;
    }

    /**
     * Sets the component id
     * @param compId component id
     */
    public void setComponentId(String compId) {
        this.mCompId = compId;
    }

    /**
     * @return the local default visibility
     */
    public int getDefaultVisibility() {
        // Reads the same field as getRestrictedVisibility.
        return this.mCompVisibility;
    }

    /**
     * Sets the default visibility
     * @param compVisibility the default visibility
     */
    public void setDefaultVisibility(int compVisibility) {
        this.mCompVisibility = compVisibility;
    }

    /**
     * @return the default visibility
     */
    public int getRestrictedVisibility() {
        // Shares mCompVisibility with the default visibility. Setting either property overwrites
        // the other.
        return this.mCompVisibility;
    }

    /**
     * Sets the default visibility
     * @param compVisibility the default visibility
     */
    public void setRestrictedVisibility(int compVisibility) {
        // Overwrites the value that getDefaultVisibility returns.
        this.mCompVisibility = compVisibility;
    }

    /**
     * @return the default ComponentVisibility
     */
    public static ComponentVisibility getDefaultVisibilityOption() {
        // Static lookup that does not depend on any form state.
        return ViewProjectData.getDefaultComponentVisibility();
    }

    /**
     * @return the set of alternative ComponentVisibility
     */
    public static Set<ComponentVisibility> getVisibilitySet() {
        return ViewProjectData.getComponentVisibilitySet();
    }

    /**
     * @return the ComponentVisibility inherited from Page
     */
    public ComponentVisibility getInheritedVisibilityFromPage() {
        // Uses no instance state, although it is an instance method.
        return ViewProjectData.getComponentVisibilityInheritedFromPage();
    }

    // selected document folder
    public String getSelectedDocumentFolder() {
        return mSelectedDocumentFolder;
    }

    public void setSelectedDocumentFolder(String documentFolderId) {
        mSelectedDocumentFolder = documentFolderId;
    }

    // Selected search queries
    public String[] getSelectedTrackerSearches() {
        return mSelectedTrackerSearches;
    }

    public void setSelectedTrackerSearches(String[] trackerSearch) {
        mSelectedTrackerSearches = trackerSearch;
    }

    // This string will compose for the ids of the selected tracker searches
    public String getSelectedTrackerSearchesIds() {
        return mSelectedTrackerSearchIds;
    }

    /**
     * Reset sets this to an empty string.
     */
    public void setSelectedTrackerSearchesIds(String ids) {
        mSelectedTrackerSearchIds = ids;
    }

    /**
     * @return displayRows The number of rows to display
     */
    public String getDisplayRows() {
        // Kept as a String and never parsed here. Reset defaults it to "50".
        return mDisplayRows;
    }

    public void setDisplayRows(String displayRows) {
        this.mDisplayRows = displayRows;
    }

    /**
     * @return The number of Sub Projects Property
     */
    public String getNumberOfSubprojects() {
        return mNumberOfSubprojects;
    }

    /**
     * Sets The number of Sub Projects Property
     * @param numberOfSubprojects The number of Sub Projects Property
     */
    public void setNumberOfSubprojects(String numberOfSubprojects) {
        // Kept as a String. Reset defaults it to "5".
        mNumberOfSubprojects = numberOfSubprojects;
    }

    /**
     * @return The Wiki topic to display
     */
    public String getWikiTopic() {
        return mWikiTopic;
    }

    /**
     * Sets the Wiki topic for a Wiki page component
     * @param wikiTopic The Wiki topic
     */
    public void setWikiTopic(String wikiTopic) {
        mWikiTopic = wikiTopic;
    }

    /**
     * @param numCharts The number of charts the component shows
     */
    public void setNumCharts(int numCharts) {
        // This count is not checked against the three chart slots.
        mNumCharts = numCharts;
    }

    /**
     * @return The number of charts the component shows
     */
    public int getNumCharts() {
        return mNumCharts;
    }

    public String getChartType1() {
        return mChartType1;
    }

    public void setChartType1(String type) {
        mChartType1 = type;
    }

    public String getChartType2() {
        return mChartType2;
    }

    public void setChartType2(String type) {
        mChartType2 = type;
    }

    public String getChartType3() {
        return mChartType3;
    }

    public void setChartType3(String type) {
        mChartType3 = type;
    }

    public String getChartLabel1() {
        return mChartLabel1;
    }

    public void setChartLabel1(String type) {
        mChartLabel1 = type;
    }

    public String getChartLabel2() {
        return mChartLabel2;
    }

    public void setChartLabel2(String type) {
        mChartLabel2 = type;
    }

    public String getChartLabel3() {
        return mChartLabel3;
    }

    public void setChartLabel3(String type) {
        mChartLabel3 = type;
    }

    public String getChartSource1() {
        return mChartSource1;
    }

    public void setChartSource1(String type) {
        mChartSource1 = type;
    }

    public String getChartSource2() {
        return mChartSource2;
    }

    public void setChartSource2(String type) {
        mChartSource2 = type;
    }

    public String getChartSource3() {
        return mChartSource3;
    }

    public void setChartSource3(String type) {
        mChartSource3 = type;
    }
}
