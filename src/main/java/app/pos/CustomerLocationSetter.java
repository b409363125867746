/*
 * Receives a found location and writes its latitude and longitude into the two coordinate fields
 * of the customer card given at construction.
 */
package app.pos;

import acc.app.accapp.CardCustomers;

import app.core.AppHolder;

import arb.mhm.arbstandard.ArbClass;

public final class CustomerLocationSetter implements AppHolder.LocationCallback {
  public final CardCustomers customers;

  public CustomerLocationSetter(CardCustomers customers) {
    this.customers = customers;
  }

  @Override
  public void onLocationFound(ArbClass.ArbTLocation location) {
    customers.latitudeField.setDouble2(location.lat);
    customers.longitudeField.setDouble2(location.lon);
  }
}
