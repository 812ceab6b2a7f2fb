package example.greeter;

/** What the greeter service offers; registered under this name, version 1.0. */
public interface Greeter {

    /**
     * The result is the configured greeting joined to who, as in "Hello, Ann!".
     */
    String greet(String who);
}
