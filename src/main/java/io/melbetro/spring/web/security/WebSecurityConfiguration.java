package io.melbetro.spring.web.security;

import jakarta.servlet.DispatcherType;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity
public class WebSecurityConfiguration {

  // The container's user (the request principal) is handed to the portal's manager; the manifest
  // icons and their error pages are open to everyone. Spring Security's default headers stay.
  @Bean
  public SecurityFilterChain filterChain(HttpSecurity http, PortalAuthenticationManager portalAuthenticationManager) throws Exception {
    return http.authenticationManager(portalAuthenticationManager)
               .jee(Customizer.withDefaults())
               .authorizeHttpRequests(requests -> requests.requestMatchers("/manifest/**").permitAll().dispatcherTypeMatchers(DispatcherType.ERROR).permitAll().anyRequest().authenticated())
               .build();
  }

}
