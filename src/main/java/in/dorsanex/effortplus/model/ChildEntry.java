package in.dorsanex.effortplus.model;

/**
 * A field spec of a section (its sectionId is set): a field that repeats in every instance of
 * the section. db.FieldSpecStore reads such rows as ChildEntry, so the form code can tell a
 * section field's spec from a plain field's (values of section fields go to
 * form_section_values).
 */
public class ChildEntry extends FieldSpec {
}
