import com.ralnoro.sdw.ErrorMessageCode;
import com.ralnoro.sdw.SDWLocalizedException;

/**
 * Example of the exception library: a localized message built from a code and two arguments,
 * and ErrorMessageCode.parse on a known and an unknown code.
 */
public class ErrorMessageExample {

    public static void main(String[] args) {
        SDWLocalizedException e = new SDWLocalizedException(ErrorMessageCode.VALIDATION_ERROR);
        e.setMessageArg1("port");
        e.setMessageArg2("it must be a number");
        System.out.println(e.getMessage());

        System.out.println("parse(\"external.process.error\") = " + ErrorMessageCode.parse("external.process.error"));
        try {
            ErrorMessageCode.parse("no.such.error");
        } catch (IllegalArgumentException iae) {
            System.out.println("parse(\"no.such.error\") fails: " + iae.getMessage());
        }
    }
}
