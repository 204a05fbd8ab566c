package validation;

/**
 * An address line held in a list by {@link TestJSR303Model}.
 */
public class TestJSR303Address {

    /**
     * Carries no constraints of its own; the no-argument constructor leaves it null.
     */
    private String address;

    public TestJSR303Address() {
    }

    public TestJSR303Address(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
