/*
 * Maps HTTP status codes to unchecked exceptions that carry the numeric code, the matching
 * standard status when one exists, and an optional stream of the server's message. The nested enum
 * pairs each exception class name in this package with a code predicate and a priority level.
 * toException picks the highest-level match and instantiates the class of the same name through
 * its (Integer, String, Observable) constructor. Codes that match nothing fall back to a plain
 * HttpException.
 */
package com.calvitro.charon.exp;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.Optional;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

/**
 * Generic HTTP Exception for invalid HTTP status codes
 */
@SuppressWarnings("serial")
public class HttpException extends RuntimeException {

    protected static final Logger log = LoggerFactory.getLogger(HttpException.class);

    /**
     * Stays null when no Response.Status constant has this code, e.g. 599.
     */
    Response.Status status;
    final int code;
    Observable<String> serverMessage; // Message you convey with the response

    public HttpException(Integer code, String message) {
        super(message);
        // Unboxes the Integer, so a null code throws NullPointerException here.
        this.code = code;

        // Set the status if an HTTP enumeration exists
        Arrays.stream(Response.Status.values()).filter(candidate -> candidate.getStatusCode() == code).findFirst().ifPresent(status -> this.status = status);
    }

    public HttpException(Integer code, String message, Observable<String> serverMessage) {
        this(code, message);
        this.serverMessage = serverMessage;
    }

    public Response.Status getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public Observable<String> getServerMessage() {
        return serverMessage;
    }

    /**
     * Constant names must equal simple class names in this package, because toException loads
     * classes by name; renaming either side breaks the mapping.
     */
    public enum Custom {
        BadRequestException(c -> c == 400),
        ForbiddenException(c -> c == 403),
        InternalServerException(c -> c == 500),
        NotAcceptableException(c -> c == 406),
        NotAllowedException(c -> c == 405),
        NotAuthorizedException(c -> c == 401),
        NotFoundException(c -> c == 404),
        NotSupportedException(c -> c == 505),
        NotModifiedException(c -> c == 304),
        /**
         * Range constants get level 1, below the default 9 of exact matches, so 404 maps to
         * NotFoundException rather than ClientException, while 418 falls to the range.
         */
        ClientException(c -> (c >= 400) && (c <= 499), 1),
        RedirectionException(c -> (c >= 300) && (c <= 399), 1),
        ServerException(c -> (c >= 500) && (c <= 599), 1),
        ServiceUnavailableException(c -> c == 503),
        ConflictException(c -> c == 409);

        private final Predicate<Integer> codeFilter;
        private int level = 9;

        Custom(Predicate<Integer> codeFilter) {
            this.codeFilter = codeFilter;
        }

        Custom(Predicate<Integer> codeFilter, int level) {
            this.codeFilter = codeFilter;
            this.level = level;
        }

        public static HttpException toException(int code, String message, Observable<String> serverMessage){
            // e.g. 503 matches ServiceUnavailableException at level 9 and ServerException at level
            // 1, so the former wins.
            Optional<Custom> mapping = Arrays.stream(Custom.values())
                    .filter(custom -> custom.getCodeFilter().apply(code))
                    .max((o1, o2) -> o1.getLevel() - o2.getLevel());

            if (mapping.isPresent()){
                try {
                    // Needs a public constructor taking (Integer, String, Observable); the
                    // arguments autobox to fit it.
                    return (HttpException) Class.forName(HttpException.class.getPackage().getName() + "." + mapping.get().name())
                            .getConstructor(Integer.class, String.class, Observable.class)
                            .newInstance(code, message,serverMessage);
                }catch (ClassNotFoundException e){
                    // Reached when no class in this package has the constant's name; the caller
                    // still gets a generic HttpException.
                    log.error("exception not found for code:{}", code, e);
                    return new HttpException(code, message,serverMessage);
                } catch (Exception e) {
                    // propagate always throws, wrapping checked reflection failures in
                    // RuntimeException, so the return below is never reached.
                    Throwables.propagate(e);
                    return null;
                }
            }else{
                // Codes outside 300-599 land here, e.g. 200.
                log.warn("not found exception mapping for code:{}", code);
                return new HttpException(code, message,serverMessage);
            }
        }

        public Predicate<Integer> getCodeFilter() {
            return codeFilter;
        }

        public int getLevel() {
            return level;
        }
    }
}
