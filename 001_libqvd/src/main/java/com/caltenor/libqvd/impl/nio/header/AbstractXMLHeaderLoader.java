/*
 * Turns header XML into a Header object with JAXB. load() first asks the subclass for the raw text
 * through loadXML, then unmarshals it and stores the result. Subclasses also record, through
 * setDataOffset, where the data after the header begins. A JAXB failure becomes a QvdException
 * with a localized message, while an IOException from loadXML passes through unchanged.
 */
package com.caltenor.libqvd.impl.nio.header;

import com.caltenor.libqvd.common.api.model.Header;
import com.caltenor.libqvd.common.impl.QvdException;
import com.caltenor.libqvd.service.I18n;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.StringReader;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
abstract public class AbstractXMLHeaderLoader {

    @Getter
    @Setter(AccessLevel.PROTECTED)
    private Header header;
    
    /**
     * Stays zero until a subclass calls setDataOffset.
     */
    @Getter
    private long dataOffset;

    abstract protected String loadXML() throws IOException;
    
    public void load() throws IOException {
        final String xml = loadXML();
        try {
            JAXBContext context = JAXBContext.newInstance(Header.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            StringReader stringReader = new StringReader(xml);
            Header localHeader = (Header) unmarshaller.unmarshal(stringReader);
            this.setHeader(localHeader);
        } catch (JAXBException e) {
            throw new QvdException(I18n.message("com.caltenor.libqvd.api.QVDReader.loadHeader.wrong_xml", e.getMessage()), e);
        } 
    }

    protected void setDataOffset(long dataOffset) {
        this.dataOffset = dataOffset;
        log.debug(I18n.message("com.caltenor.libqvd.api.QVDReader.header_loaded", this.dataOffset));
    }

}
