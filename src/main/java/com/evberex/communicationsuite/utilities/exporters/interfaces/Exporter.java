package com.evberex.communicationsuite.utilities.exporters.interfaces;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

/**
 * Interface to build different exporter use - cases
 * For example you can crate a new -> report excel exporter to extend this interface
 * @param <T>
 */
public interface Exporter<T> {
    /**
     * Export mdel to bytearrayoutputstream format
     *
     * @param model
     * @param bundle
     * @return
     * @throws IOException
     */
    ByteArrayOutputStream export(T model, ResourceBundle bundle) throws IOException;

}
