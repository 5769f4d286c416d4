<?php  // Moodle configuration file
$CFG = new stdClass();
$CFG->dbtype = 'pgsql';
