package io.melbetro.spring.web.security;

import java.util.List;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.stereotype.Component;

// The portal, the servlet container hosting this service, signs users in; its user is taken as is.
@Component
public class PortalAuthenticationManager implements AuthenticationManager {

  @Override
  public Authentication authenticate(Authentication authentication) {
    return new PreAuthenticatedAuthenticationToken(authentication.getPrincipal(), authentication.getCredentials(), List.of());
  }

}
