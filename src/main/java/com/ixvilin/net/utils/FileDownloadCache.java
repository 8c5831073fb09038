/*
 * An empty public class in the utils package; it declares no fields or methods.
 */
package com.ixvilin.net.utils;

public class FileDownloadCache {
}
