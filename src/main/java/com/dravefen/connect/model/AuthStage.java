package com.dravefen.connect.model;

/**
 * Base type for sign-in stages. Each concrete stage is a stateless singleton subclass.
 */
public abstract class AuthStage {
}
