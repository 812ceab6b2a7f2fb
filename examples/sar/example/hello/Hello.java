package example.hello;

/** What the service in hello.sar offers; its descriptor registers it under this name, version 1.0. */
public interface Hello {

    /**
     * The argument is the name to greet, and the result is the whole greeting.
     */
    String hello(String who);
}
