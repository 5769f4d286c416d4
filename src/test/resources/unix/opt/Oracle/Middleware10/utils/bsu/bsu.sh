#!/bin/sh
# Stand-in of the target's Smart Update tool: prints the report bsu.sh -report gives.
[ "$1" = "-report" ] || exit 1
cat <<'END'
Patch Report
============
  Report Info
    Report Options
      bea_home.................. /opt/Oracle/Middleware10
  Product Description
    Product Name.............. WebLogic Server
    Product Version........... 10.3.6.0
    Installation Directory.... /opt/Oracle/Middleware10/wlserver_10.3
    Patch ID.................. FCX7
      Patch Description....... WLS PATCH SET UPDATE 10.3.6.0.170117
      Description............. WLS PATCH SET UPDATE 10.3.6.0.170117
      CR(s)................... 24667634
    Patch ID.................. 1FB9
      CR(s)................... 25388747
END
