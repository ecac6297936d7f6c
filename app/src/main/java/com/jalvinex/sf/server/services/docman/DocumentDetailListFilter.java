package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.StringFilterable;

import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a {@link DocumentDetailList} that filters can be set on: those of a {@link
 * DocumentListFilter} and the flexible fields by member name ("fv0" to "fv29" drop down values,
 * "text0" to "text29", "d0" to "d29" dates, and "multiselect" and "user" for multi select and user
 * fields, which are filtered by the field of the filter).
 */
public class DocumentDetailListFilter extends DocumentListFilter {

    private static final long serialVersionUID = 2006465352328542962L;

    /** The values of the multi select fields. */
    public static final MultiselectFilterable MULTISELECT = new MultiselectColumn("multiselect");

    /** The users of the user fields. */
    public static final MultiselectFilterable USER = new MultiselectColumn("user");

    /** The value of flexible drop down field member fv0. */
    public static final FieldValueFilterable FV0 = new ValueColumn("fv0");

    /** The value of flexible drop down field member fv1. */
    public static final FieldValueFilterable FV1 = new ValueColumn("fv1");

    /** The value of flexible drop down field member fv2. */
    public static final FieldValueFilterable FV2 = new ValueColumn("fv2");

    /** The value of flexible drop down field member fv3. */
    public static final FieldValueFilterable FV3 = new ValueColumn("fv3");

    /** The value of flexible drop down field member fv4. */
    public static final FieldValueFilterable FV4 = new ValueColumn("fv4");

    /** The value of flexible drop down field member fv5. */
    public static final FieldValueFilterable FV5 = new ValueColumn("fv5");

    /** The value of flexible drop down field member fv6. */
    public static final FieldValueFilterable FV6 = new ValueColumn("fv6");

    /** The value of flexible drop down field member fv7. */
    public static final FieldValueFilterable FV7 = new ValueColumn("fv7");

    /** The value of flexible drop down field member fv8. */
    public static final FieldValueFilterable FV8 = new ValueColumn("fv8");

    /** The value of flexible drop down field member fv9. */
    public static final FieldValueFilterable FV9 = new ValueColumn("fv9");

    /** The value of flexible drop down field member fv10. */
    public static final FieldValueFilterable FV10 = new ValueColumn("fv10");

    /** The value of flexible drop down field member fv11. */
    public static final FieldValueFilterable FV11 = new ValueColumn("fv11");

    /** The value of flexible drop down field member fv12. */
    public static final FieldValueFilterable FV12 = new ValueColumn("fv12");

    /** The value of flexible drop down field member fv13. */
    public static final FieldValueFilterable FV13 = new ValueColumn("fv13");

    /** The value of flexible drop down field member fv14. */
    public static final FieldValueFilterable FV14 = new ValueColumn("fv14");

    /** The value of flexible drop down field member fv15. */
    public static final FieldValueFilterable FV15 = new ValueColumn("fv15");

    /** The value of flexible drop down field member fv16. */
    public static final FieldValueFilterable FV16 = new ValueColumn("fv16");

    /** The value of flexible drop down field member fv17. */
    public static final FieldValueFilterable FV17 = new ValueColumn("fv17");

    /** The value of flexible drop down field member fv18. */
    public static final FieldValueFilterable FV18 = new ValueColumn("fv18");

    /** The value of flexible drop down field member fv19. */
    public static final FieldValueFilterable FV19 = new ValueColumn("fv19");

    /** The value of flexible drop down field member fv20. */
    public static final FieldValueFilterable FV20 = new ValueColumn("fv20");

    /** The value of flexible drop down field member fv21. */
    public static final FieldValueFilterable FV21 = new ValueColumn("fv21");

    /** The value of flexible drop down field member fv22. */
    public static final FieldValueFilterable FV22 = new ValueColumn("fv22");

    /** The value of flexible drop down field member fv23. */
    public static final FieldValueFilterable FV23 = new ValueColumn("fv23");

    /** The value of flexible drop down field member fv24. */
    public static final FieldValueFilterable FV24 = new ValueColumn("fv24");

    /** The value of flexible drop down field member fv25. */
    public static final FieldValueFilterable FV25 = new ValueColumn("fv25");

    /** The value of flexible drop down field member fv26. */
    public static final FieldValueFilterable FV26 = new ValueColumn("fv26");

    /** The value of flexible drop down field member fv27. */
    public static final FieldValueFilterable FV27 = new ValueColumn("fv27");

    /** The value of flexible drop down field member fv28. */
    public static final FieldValueFilterable FV28 = new ValueColumn("fv28");

    /** The value of flexible drop down field member fv29. */
    public static final FieldValueFilterable FV29 = new ValueColumn("fv29");

    /** The value of flexible text field member text0. */
    public static final StringFilterable TEXT0 = new TextColumn("text0");

    /** The value of flexible text field member text1. */
    public static final StringFilterable TEXT1 = new TextColumn("text1");

    /** The value of flexible text field member text2. */
    public static final StringFilterable TEXT2 = new TextColumn("text2");

    /** The value of flexible text field member text3. */
    public static final StringFilterable TEXT3 = new TextColumn("text3");

    /** The value of flexible text field member text4. */
    public static final StringFilterable TEXT4 = new TextColumn("text4");

    /** The value of flexible text field member text5. */
    public static final StringFilterable TEXT5 = new TextColumn("text5");

    /** The value of flexible text field member text6. */
    public static final StringFilterable TEXT6 = new TextColumn("text6");

    /** The value of flexible text field member text7. */
    public static final StringFilterable TEXT7 = new TextColumn("text7");

    /** The value of flexible text field member text8. */
    public static final StringFilterable TEXT8 = new TextColumn("text8");

    /** The value of flexible text field member text9. */
    public static final StringFilterable TEXT9 = new TextColumn("text9");

    /** The value of flexible text field member text10. */
    public static final StringFilterable TEXT10 = new TextColumn("text10");

    /** The value of flexible text field member text11. */
    public static final StringFilterable TEXT11 = new TextColumn("text11");

    /** The value of flexible text field member text12. */
    public static final StringFilterable TEXT12 = new TextColumn("text12");

    /** The value of flexible text field member text13. */
    public static final StringFilterable TEXT13 = new TextColumn("text13");

    /** The value of flexible text field member text14. */
    public static final StringFilterable TEXT14 = new TextColumn("text14");

    /** The value of flexible text field member text15. */
    public static final StringFilterable TEXT15 = new TextColumn("text15");

    /** The value of flexible text field member text16. */
    public static final StringFilterable TEXT16 = new TextColumn("text16");

    /** The value of flexible text field member text17. */
    public static final StringFilterable TEXT17 = new TextColumn("text17");

    /** The value of flexible text field member text18. */
    public static final StringFilterable TEXT18 = new TextColumn("text18");

    /** The value of flexible text field member text19. */
    public static final StringFilterable TEXT19 = new TextColumn("text19");

    /** The value of flexible text field member text20. */
    public static final StringFilterable TEXT20 = new TextColumn("text20");

    /** The value of flexible text field member text21. */
    public static final StringFilterable TEXT21 = new TextColumn("text21");

    /** The value of flexible text field member text22. */
    public static final StringFilterable TEXT22 = new TextColumn("text22");

    /** The value of flexible text field member text23. */
    public static final StringFilterable TEXT23 = new TextColumn("text23");

    /** The value of flexible text field member text24. */
    public static final StringFilterable TEXT24 = new TextColumn("text24");

    /** The value of flexible text field member text25. */
    public static final StringFilterable TEXT25 = new TextColumn("text25");

    /** The value of flexible text field member text26. */
    public static final StringFilterable TEXT26 = new TextColumn("text26");

    /** The value of flexible text field member text27. */
    public static final StringFilterable TEXT27 = new TextColumn("text27");

    /** The value of flexible text field member text28. */
    public static final StringFilterable TEXT28 = new TextColumn("text28");

    /** The value of flexible text field member text29. */
    public static final StringFilterable TEXT29 = new TextColumn("text29");

    /** The value of flexible date field member d0. */
    public static final DateFilterable D0 = new DateColumn("d0");

    /** The value of flexible date field member d1. */
    public static final DateFilterable D1 = new DateColumn("d1");

    /** The value of flexible date field member d2. */
    public static final DateFilterable D2 = new DateColumn("d2");

    /** The value of flexible date field member d3. */
    public static final DateFilterable D3 = new DateColumn("d3");

    /** The value of flexible date field member d4. */
    public static final DateFilterable D4 = new DateColumn("d4");

    /** The value of flexible date field member d5. */
    public static final DateFilterable D5 = new DateColumn("d5");

    /** The value of flexible date field member d6. */
    public static final DateFilterable D6 = new DateColumn("d6");

    /** The value of flexible date field member d7. */
    public static final DateFilterable D7 = new DateColumn("d7");

    /** The value of flexible date field member d8. */
    public static final DateFilterable D8 = new DateColumn("d8");

    /** The value of flexible date field member d9. */
    public static final DateFilterable D9 = new DateColumn("d9");

    /** The value of flexible date field member d10. */
    public static final DateFilterable D10 = new DateColumn("d10");

    /** The value of flexible date field member d11. */
    public static final DateFilterable D11 = new DateColumn("d11");

    /** The value of flexible date field member d12. */
    public static final DateFilterable D12 = new DateColumn("d12");

    /** The value of flexible date field member d13. */
    public static final DateFilterable D13 = new DateColumn("d13");

    /** The value of flexible date field member d14. */
    public static final DateFilterable D14 = new DateColumn("d14");

    /** The value of flexible date field member d15. */
    public static final DateFilterable D15 = new DateColumn("d15");

    /** The value of flexible date field member d16. */
    public static final DateFilterable D16 = new DateColumn("d16");

    /** The value of flexible date field member d17. */
    public static final DateFilterable D17 = new DateColumn("d17");

    /** The value of flexible date field member d18. */
    public static final DateFilterable D18 = new DateColumn("d18");

    /** The value of flexible date field member d19. */
    public static final DateFilterable D19 = new DateColumn("d19");

    /** The value of flexible date field member d20. */
    public static final DateFilterable D20 = new DateColumn("d20");

    /** The value of flexible date field member d21. */
    public static final DateFilterable D21 = new DateColumn("d21");

    /** The value of flexible date field member d22. */
    public static final DateFilterable D22 = new DateColumn("d22");

    /** The value of flexible date field member d23. */
    public static final DateFilterable D23 = new DateColumn("d23");

    /** The value of flexible date field member d24. */
    public static final DateFilterable D24 = new DateColumn("d24");

    /** The value of flexible date field member d25. */
    public static final DateFilterable D25 = new DateColumn("d25");

    /** The value of flexible date field member d26. */
    public static final DateFilterable D26 = new DateColumn("d26");

    /** The value of flexible date field member d27. */
    public static final DateFilterable D27 = new DateColumn("d27");

    /** The value of flexible date field member d28. */
    public static final DateFilterable D28 = new DateColumn("d28");

    /** The value of flexible date field member d29. */
    public static final DateFilterable D29 = new DateColumn("d29");

    /** The filterable columns by the name filters ask for. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        smFilterables.putAll(DocumentListFilter.filterables());
        smFilterables.put("multiselect", MULTISELECT);
        smFilterables.put("user", USER);
        smFilterables.put("fv0", FV0);
        smFilterables.put("fv1", FV1);
        smFilterables.put("fv2", FV2);
        smFilterables.put("fv3", FV3);
        smFilterables.put("fv4", FV4);
        smFilterables.put("fv5", FV5);
        smFilterables.put("fv6", FV6);
        smFilterables.put("fv7", FV7);
        smFilterables.put("fv8", FV8);
        smFilterables.put("fv9", FV9);
        smFilterables.put("fv10", FV10);
        smFilterables.put("fv11", FV11);
        smFilterables.put("fv12", FV12);
        smFilterables.put("fv13", FV13);
        smFilterables.put("fv14", FV14);
        smFilterables.put("fv15", FV15);
        smFilterables.put("fv16", FV16);
        smFilterables.put("fv17", FV17);
        smFilterables.put("fv18", FV18);
        smFilterables.put("fv19", FV19);
        smFilterables.put("fv20", FV20);
        smFilterables.put("fv21", FV21);
        smFilterables.put("fv22", FV22);
        smFilterables.put("fv23", FV23);
        smFilterables.put("fv24", FV24);
        smFilterables.put("fv25", FV25);
        smFilterables.put("fv26", FV26);
        smFilterables.put("fv27", FV27);
        smFilterables.put("fv28", FV28);
        smFilterables.put("fv29", FV29);
        smFilterables.put("text0", TEXT0);
        smFilterables.put("text1", TEXT1);
        smFilterables.put("text2", TEXT2);
        smFilterables.put("text3", TEXT3);
        smFilterables.put("text4", TEXT4);
        smFilterables.put("text5", TEXT5);
        smFilterables.put("text6", TEXT6);
        smFilterables.put("text7", TEXT7);
        smFilterables.put("text8", TEXT8);
        smFilterables.put("text9", TEXT9);
        smFilterables.put("text10", TEXT10);
        smFilterables.put("text11", TEXT11);
        smFilterables.put("text12", TEXT12);
        smFilterables.put("text13", TEXT13);
        smFilterables.put("text14", TEXT14);
        smFilterables.put("text15", TEXT15);
        smFilterables.put("text16", TEXT16);
        smFilterables.put("text17", TEXT17);
        smFilterables.put("text18", TEXT18);
        smFilterables.put("text19", TEXT19);
        smFilterables.put("text20", TEXT20);
        smFilterables.put("text21", TEXT21);
        smFilterables.put("text22", TEXT22);
        smFilterables.put("text23", TEXT23);
        smFilterables.put("text24", TEXT24);
        smFilterables.put("text25", TEXT25);
        smFilterables.put("text26", TEXT26);
        smFilterables.put("text27", TEXT27);
        smFilterables.put("text28", TEXT28);
        smFilterables.put("text29", TEXT29);
        smFilterables.put("d0", D0);
        smFilterables.put("d1", D1);
        smFilterables.put("d2", D2);
        smFilterables.put("d3", D3);
        smFilterables.put("d4", D4);
        smFilterables.put("d5", D5);
        smFilterables.put("d6", D6);
        smFilterables.put("d7", D7);
        smFilterables.put("d8", D8);
        smFilterables.put("d9", D9);
        smFilterables.put("d10", D10);
        smFilterables.put("d11", D11);
        smFilterables.put("d12", D12);
        smFilterables.put("d13", D13);
        smFilterables.put("d14", D14);
        smFilterables.put("d15", D15);
        smFilterables.put("d16", D16);
        smFilterables.put("d17", D17);
        smFilterables.put("d18", D18);
        smFilterables.put("d19", D19);
        smFilterables.put("d20", D20);
        smFilterables.put("d21", D21);
        smFilterables.put("d22", D22);
        smFilterables.put("d23", D23);
        smFilterables.put("d24", D24);
        smFilterables.put("d25", D25);
        smFilterables.put("d26", D26);
        smFilterables.put("d27", D27);
        smFilterables.put("d28", D28);
        smFilterables.put("d29", D29);
    }

    /**
     * @return the filterable columns of the list by name
     */
    static Map<String, Filterable> filterables() {
        return smFilterables;
    }

    @Override
    Map<String, Filterable> getFilterables() {
        return smFilterables;
    }
}
