package com.pribelio.schoolbus.models;

// The same Users/<uid> record as User, under the name the super user's and admin's lists use.
public class SuUser extends User {
}
