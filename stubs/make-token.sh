#!/bin/sh
# Stand-in for the applicant's USB crypto token: makes a fresh SoftHSM2 token with the label and user PIN given.
# Usage (from the project folder): sh stubs/make-token.sh LABEL USER_PIN
set -e
export SOFTHSM2_CONF="${SOFTHSM2_CONF:-$(pwd)/stubs/softhsm2.conf}"
rm -rf target/softhsm
mkdir -p target/softhsm
softhsm2-util --init-token --free --label "$1" --so-pin 87654321 --pin "$2"
