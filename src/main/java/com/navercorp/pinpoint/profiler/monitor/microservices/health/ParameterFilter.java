/*
 * Filter for the JDK HTTP server. Before the rest of the chain runs, it decodes the raw query
 * string into a map and stores that map as the exchange's "parameters" attribute.
 */
package com.navercorp.pinpoint.profiler.monitor.microservices.health;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts the query parameters of a request into its "parameters" attribute.
 */
public class ParameterFilter extends Filter {

    @Override
    public String description() {
        return "Parses the query parameters";
    }

    @Override
    public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        // Splits the raw query before decoding, so an encoded & or = inside a key or value cannot
        // split a pair.
        exchange.setAttribute("parameters", parse(exchange.getRequestURI().getRawQuery()));
        chain.doFilter(exchange);
    }

    /**
     * Example: "a=1&b&c=x%20y&a=2" gives a=2 (the later duplicate wins), b="" and c="x y". A null
     * query gives an empty map, and empty pairs such as those in "&&" are skipped.
     */
    static Map<String, Object> parse(String query) throws UnsupportedEncodingException {
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (query == null) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits the pair, so "k=a=b" gives the value "a=b". URLDecoder
            // also turns '+' into a space.
            int index = pair.indexOf('=');
            String key = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
            String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
            parameters.put(key, value);
        }
        return parameters;
    }
}
