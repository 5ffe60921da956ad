package com.quarevan.shared.domain.operation;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

/**
 * Callbacks supplied by the application during REST encoding, so that referenced entities and
 * binary content can be left out of the encoded body.
 */
public interface IRESTEncodingCallback
{
    /** This callback allows the application to return the entites referenced by an instance's ref attr that is
     * not embedded into the XML-data file.
     * In many cases all entites referenced by the ref attr are returned.
     * However, in order to limit the number of returned entities and instead be able to fetched them on demand,
     * some sub-set may be made.
     */
    public IEntity[] getReferredInstances(IEntity owner, EntityAttribute refAttr, IDomainVersion domainVersion)
    throws Exception;

    /**
     * This callback is needed in order to support that application returned binaryValues
     * Some base attribute base types (like image, sound, etc) contains binaryValues i.e. true binary data.
     * As these potentially contain HUGE amounts of data the application may choose to handle communication of this
     * data differently and not encode it inline into the body data (which anyway would require base64 encoding).
     *
     */
    public byte[] getBinaryData(String entityName, long objectID, String attrTypeName) throws Exception;

}
