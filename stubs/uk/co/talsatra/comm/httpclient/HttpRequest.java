/*
 * Stand-in for the maker's HttpRequest, which no registry serves: this library only passes null
 * for it.
 */
package uk.co.talsatra.comm.httpclient;

public class HttpRequest {
}
