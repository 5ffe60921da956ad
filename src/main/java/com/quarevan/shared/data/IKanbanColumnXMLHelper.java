package com.quarevan.shared.data;

/**
 * Callback used to encode parts of a kanban column as XML.
 */
public interface IKanbanColumnXMLHelper
{
    /**
     * Implementations append their encoded output to the given buffer instead of returning it.
     */
    public void encodeDataTemplate(
        DataTemplate                template,
        StringBuffer                buffer );

    public void encodeKanbanQueryString(
        String                      condition,
        String                      formClassName,
        StringBuffer                buffer );
}
