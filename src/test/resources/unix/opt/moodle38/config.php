<?php $CFG = new stdClass();
