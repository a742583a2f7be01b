// Stand-in for AgentWeb's DefaultWebClient (not served): only the link policy names the builder takes.
package com.just.agentweb;

public class DefaultWebClient {

    public enum OpenOtherPageWays { DISALLOW }
}
