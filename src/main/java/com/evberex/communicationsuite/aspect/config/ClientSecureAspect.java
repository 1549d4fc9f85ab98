/*
 * Guards public methods annotated with ClientSecured by checking credentials sent in request
 * headers before the call runs. The advice reads the current servlet request from the thread-bound
 * request attributes and takes the user name from the username or pbx_name header. It
 * Base64-decodes and RSA-decrypts the password header, then asks the client repository whether an
 * active user matches. A missing header, a decoding failure or an unmatched user ends in an
 * exception helper instead of proceeding.
 */
package com.evberex.communicationsuite.aspect.config;

import com.evberex.communicationsuite.aspect.interfaces.ClientSecured;
import com.evberex.communicationsuite.exceptions.services.AuthenticationException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.repositories.interfaces.autoupdate.IClientRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.encryption.Asymmetric;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class ClientSecureAspect implements LoggerSupport {

    private IClientRepository clientRepository;
    private Asymmetric asymmetric;

    /**
     * The pointcut binds the annotation instance to the clientSecured parameter, and only public
     * methods carrying it are intercepted.
     */
    @Around("@annotation(clientSecured) && execution(public * *(..))")
    public Object clientSecured(ProceedingJoinPoint call, ClientSecured clientSecured) throws Throwable {
        HttpServletRequest request = getHttpRequestObject();
        // Either username or pbx_name must come with a non-empty password; otherwise the call is
        // refused as not authorized rather than not authenticated.
        if ((!StringUtils.isEmpty(request.getHeader("username")) && !StringUtils.isEmpty(request.getHeader("password")))
                || (!StringUtils.isEmpty(request.getHeader("pbx_name")) && !StringUtils.isEmpty(request.getHeader("password")))) {
            String userName;
            if (Objects.nonNull(request.getHeader("username"))) {
                userName = request.getHeader("username");
            } else {
                userName = request.getHeader("pbx_name");
            }

            String password;
            try {

                byte[] passwordBinary = DatatypeConverter.parseBase64Binary(request.getHeader("password"));
                password = asymmetric.doRSADecryption(passwordBinary, asymmetric.readPrivateKey("RSA_PRIVATE_KEY_PLACEHOLDER"));
            } catch (Exception exception) {
                return AuthenticationException.throwNotAuthentication();
            }

            // A count below one means no active user matches both the name and the decrypted
            // password.
            if (clientRepository.doesActiveUserExist(userName, password) < 1) {
                getLogger().info("[ClientSecured] Client not found with the given authentication information!!");
                return AuthenticationException.throwNotAuthentication();
            }
            return call.proceed();
        } else {
            getLogger().info("[ClientSecured] Username and password are required.");
            return AuthorizedException.throwNotAuthorized();
        }
    }

    private HttpServletRequest getHttpRequestObject() {
        // Needs a request bound to the current thread; currentRequestAttributes throws
        // IllegalStateException when none is bound.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public ClientSecureAspect(final IClientRepository clientRepository, final Asymmetric asymmetric) {
        this.clientRepository = clientRepository;
        this.asymmetric = asymmetric;
    }
}
